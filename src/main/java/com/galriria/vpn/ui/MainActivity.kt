package com.galriria.vpn.ui

import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.galriria.vpn.core.VpnManager
import com.galriria.vpn.data.ServerLocation
import kotlinx.coroutines.delay

/**
 * Root UI: the home screen plus the server picker sheet, driven by state
 * collected from [VpnManager].
 */
@Composable
private fun Root(onConnect: () -> Unit, onDisconnect: () -> Unit) {
    val state by VpnManager.state.collectAsState()
    val locations by VpnManager.locations.collectAsState()
    val selected by VpnManager.selected.collectAsState()
    val error by VpnManager.lastError.collectAsState()
    val connectedSince by VpnManager.connectedSince.collectAsState()

    // Tick elapsed seconds while connected. Derived from an absolute start mark
    // rather than incremented every second, so it doesn't drift.
    var elapsed by remember { mutableStateOf<Long?>(null) }
    // Keyed on connectedSince, so a new start mark cancels the running loop and starts a fresh
    // one. The loop ends only through that cancellation or when Root leaves composition.
    LaunchedEffect(connectedSince) {
        val since = connectedSince
        if (since == null) {
            elapsed = null
            return@LaunchedEffect
        }
        while (true) {
            // The mark must come from elapsedRealtime for this difference to mean anything.
            // Integer division floors, so 61500 ms reads as 61 seconds.
            elapsed = SystemClock.elapsedRealtime()
                .minus(since).let { (it / 1000) }
            delay(1000)
        }
    }

    var showSheet by remember { mutableStateOf(false) }

    HomeScreen(
        state = state,
        selected = selected,
        elapsedSeconds = elapsed,
        error = error,
        onButton = {
            // In any state other than Connected or Disconnected the button does nothing.
            when (state) {
                VpnManager.State.Connected -> onDisconnect()
                VpnManager.State.Disconnected -> onConnect()
                else -> {}
            }
        },
        onOpenServers = { showSheet = true },
    )

    // Both picking a server and dismissing close the sheet.
    if (showSheet) {
        ServerSheet(
            locations = locations,
            selectedId = selected?.id,
            onSelect = {
                VpnManager.select(it)
                showSheet = false
            },
            onDismiss = { showSheet = false },
        )
    }
}
