/*
 * Draws the VPN home screen from values the caller supplies: a power button, a status title and
 * subtitle, an optional error line, and a server card. HomeScreen maps the connection state to an
 * accent color and to flags that decide whether each control reacts. It passes the animated color
 * to ConnectButton and to the title. statusTitle and statusSubtitle turn the state into text, and
 * formatDuration renders the time spent connected. The screen keeps no connection state of its
 * own: taps leave through onToggle and onPickServer, and the caller must pass the new state back
 * in.
 */
package com.galriria.vpn.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Power
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galriria.vpn.core.VpnManager
import com.galriria.vpn.data.ServerLocation

@Composable
fun HomeScreen(
    state: VpnManager.State,
    server: ServerLocation?,
    elapsedSeconds: Long?,
    error: String?,
    onToggle: () -> Unit,
    onPickServer: () -> Unit,
) {
    // This when is used as a value and has no else branch, so it must cover every state; adding a
    // state breaks compilation here and in statusTitle and statusSubtitle until each one handles
    // it. Connecting and Stopping share the in-progress color.
    val accent = when (state) {
        VpnManager.State.Connected -> Sky.connected
        VpnManager.State.Connecting, VpnManager.State.Stopping -> Sky.connecting
        VpnManager.State.Disconnected -> Sky.idle
    }
    // Fades over 500 ms to the new accent on every state change instead of jumping. The animated
    // value, not the raw accent, feeds both the button and the title, so the two stay in step
    // during the fade.
    val accentAnimated by animateColorAsState(accent, tween(500), label = "accent")

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Sky.bgTop, Sky.bgBottom))),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .padding(horizontal = 24.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "Galriria VPN",
                color = Sky.textPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
            )

            // Paired with the weighted spacer further down, this splits the leftover height
            // equally, so the button and status block sit centered between the header and the
            // bottom card.
            Spacer(Modifier.weight(1f))

            // The rings keep pulsing while connected as well as while connecting. The button
            // reacts only in the two settled states, so taps during Connecting or Stopping are
            // ignored and cannot start a second toggle.
            ConnectButton(
                accent = accentAnimated,
                animating = state == VpnManager.State.Connecting || state == VpnManager.State.Connected,
                enabled = state == VpnManager.State.Connected || state == VpnManager.State.Disconnected,
                onClick = onToggle,
            )

            Spacer(Modifier.height(28.dp))

            Text(
                text = statusTitle(state),
                color = accentAnimated,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = statusSubtitle(state, elapsedSeconds),
                color = Sky.textSecondary,
                fontSize = 14.sp,
            )

            Spacer(Modifier.weight(1f))

            if (error != null) {
                Text(
                    text = error,
                    color = Sky.danger,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 12.dp),
                )
            }

            // Changing servers is allowed only while fully disconnected.
            ServerCard(
                server = server,
                enabled = state == VpnManager.State.Disconnected,
                onClick = onPickServer,
            )
        }
    }
}

@Composable
private fun ConnectButton(
    accent: Color,
    animating: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // The transition runs even when no rings are drawn. pulse climbs linearly from 0 to 1 over
    // 2400 ms and then jumps back to 0.
    val transition = rememberInfiniteTransition(label = "pulse")
    val pulse by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(2400, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "pulseValue",
    )

    Box(
        modifier = Modifier.size(260.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Expanding / fading rings while in motion.
        if (animating) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                val maxRadius = size.minDimension / 2f
                // Draws two rings half a cycle apart: at pulse 0.7 the second ring uses (0.7 +
                // 0.5) % 1 = 0.2. Each ring grows from 58% to 100% of half the 260 dp box (about
                // 75 dp to 130 dp) while its alpha falls from 0.4 to 0. For example, at p = 0.5
                // the radius is about 103 dp and the alpha is 0.2.
                for (p in listOf(pulse, (pulse + 0.5f) % 1f)) {
                    drawCircle(
                        color = accent.copy(alpha = (1f - p) * 0.4f),
                        radius = maxRadius * (0.58f + 0.42f * p),
                        style = Stroke(width = 2.dp.toPx()),
                    )
                }
            }
        }

        // Soft glow behind the core.
        Box(
            modifier = Modifier
                .size(200.dp)
                .background(
                    Brush.radialGradient(listOf(accent.copy(alpha = 0.28f), Color.Transparent)),
                    shape = CircleShape,
                ),
        )

        // The core power button.
        Box(
            modifier = Modifier
                .size(148.dp)
                .clip(CircleShape)
                .background(Sky.surfaceHi)
                .border(2.dp, accent.copy(alpha = 0.9f), CircleShape)
                .clickable(enabled = enabled, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Filled.Power,
                contentDescription = "Connect or disconnect",
                tint = accent,
                modifier = Modifier.size(60.dp),
            )
        }
    }
}

@Composable
private fun ServerCard(
    server: ServerLocation?,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // The shape is clipped before the background and clickable are applied, so both the fill and
    // the touch ripple are rounded. Padding comes after clickable, so the whole card, padding
    // included, is the tap target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(Sky.surface)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Shows a globe when there is no server yet or when its flag is blank.
        Text(
            text = server?.flag?.takeIf { it.isNotBlank() } ?: "🌐",
            fontSize = 28.sp,
        )
        Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            // A null server is taken to mean the list is still loading.
            Text(
                text = server?.name ?: "Loading servers…",
                color = Sky.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
            )
            // The hint follows the same enabled flag that gates the click, so it tells the user
            // why the card does not respond.
            Text(
                text = if (enabled) "Tap to change location" else "Disconnect to change",
                color = Sky.textSecondary,
                fontSize = 12.sp,
            )
        }
        Icon(
            imageVector = Icons.Filled.ChevronRight,
            contentDescription = null,
            tint = Sky.textSecondary,
        )
    }
}

private fun statusTitle(state: VpnManager.State): String = when (state) {
    VpnManager.State.Connected -> "Connected"
    VpnManager.State.Connecting -> "Connecting"
    VpnManager.State.Stopping -> "Disconnecting"
    VpnManager.State.Disconnected -> "Not connected"
}

private fun statusSubtitle(state: VpnManager.State, elapsedSeconds: Long?): String = when (state) {
    // A missing elapsed time shows as 00:00 rather than leaving the subtitle empty.
    VpnManager.State.Connected -> formatDuration(elapsedSeconds ?: 0)
    VpnManager.State.Connecting -> "Establishing a secure tunnel…"
    VpnManager.State.Stopping -> "Closing the tunnel…"
    VpnManager.State.Disconnected -> "Tap the button to protect your connection"
}

/**
 * The hours field appears only from one hour on. For example, 3725 seconds gives h = 1, m = 2 and
 * s = 5, shown as "1:02:05", while 125 seconds gives "02:05".
 */
private fun formatDuration(totalSeconds: Long): String {
    val h = totalSeconds / 3600
    val m = (totalSeconds % 3600) / 60
    val s = totalSeconds % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)
}
