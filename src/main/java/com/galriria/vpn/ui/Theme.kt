/*
 * Builds a dark Material 3 color scheme from the Sky palette and supplies it through
 * MaterialTheme, so composables reading MaterialTheme.colorScheme get the app colors.
 */
package com.galriria.vpn.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// ---------------------------------------------------------------------------
// Theme
// ---------------------------------------------------------------------------

private val GalririaColorScheme: ColorScheme = darkColorScheme(
    primary = Sky.accent,
    onPrimary = Color(0xFF06121F),
    background = Sky.bgBottom,
    onBackground = Sky.textPrimary,
    surface = Sky.surface,
    onSurface = Sky.textPrimary,
    surfaceVariant = Sky.surfaceHi,
    onSurfaceVariant = Sky.textSecondary,
    error = Sky.danger,
)

/**
 * MainActivity wraps both the diagnostic screen and Root in this, so either screen gets the same
 * scheme.
 */
@Composable
fun GalririaTheme(content: @Composable () -> Unit) {
    // Only colors are set; typography and shapes keep Material 3 defaults.
    MaterialTheme(
        colorScheme = GalririaColorScheme,
        content = content,
    )
}
