/*
 * Renders a full-screen, vertically scrolling error view from a caller-supplied title and detail
 * string, with an optional dismiss button. The only state it keeps is the remembered scroll
 * position, so callers own when the screen appears and disappears.
 */
package com.galriria.vpn.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shows readable diagnostics as a screenshottable error screen: a title,
 * a short hint and the failure detail in monospace. Takes no ViewModel
 * or Context.
 */
@Composable
fun DiagnosticScreen(
    title: String,
    detail: String,
    onDismiss: (() -> Unit)? = null,
) {
    // Background comes before systemBarsPadding so the colour also fills behind the status and
    // navigation bars. The padding is applied before verticalScroll, so the 20 dp inset stays
    // fixed while the content scrolls, and a long detail string can run past the screen height.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Sky.bgBottom)
            .systemBarsPadding()
            .padding(20.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            title,
            color = Sky.danger,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            "Screenshot this screen and send it over — it says exactly what failed.",
            color = Sky.textSecondary,
            fontSize = 13.sp,
        )
        Spacer(Modifier.height(16.dp))
        // Clip precedes background so the surface fill gets rounded corners. The inner padding
        // comes after the background, so the text sits 12 dp inside the filled box.
        Text(
            detail,
            color = Sky.textPrimary,
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace,
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(Sky.surface)
                .padding(12.dp),
        )
        // With a null onDismiss, no button is drawn and the screen offers no exit of its own.
        if (onDismiss != null) {
            Spacer(Modifier.height(20.dp))
            Button(
                onClick = onDismiss,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = Sky.accent),
            ) { Text("Dismiss and continue") }
        }
    }
}
