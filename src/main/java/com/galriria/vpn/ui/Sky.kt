package com.galriria.vpn.ui

import androidx.compose.ui.graphics.Color

/**
 * App color palette shared by all composables.
 */
object Sky {
    // Background gradient, top to bottom.
    val bgTop = Color(0xFF0A1024)
    /**
     * Also used as the theme's background color.
     */
    val bgBottom = Color(0xFF060912)

    // Surfaces: the slightly raised layers.
    val surface = Color(0xFF141C33)
    val surfaceHi = Color(0xFF1D2743)

    /**
     * Also used as the theme's primary color.
     */
    val accent = Color(0xFF38BDF8)

    // Status colors.
    val connected = Color(0xFF10B981)
    val connecting = Color(0xFFFBBF24)
    val idle = Color(0xFF64748B)
    val danger = Color(0xFFF87171)

    /**
     * These also back onSurface and onSurfaceVariant in the theme.
     */
    val textPrimary = Color(0xFFF1F5F9)
    val textSecondary = Color(0xFF94A3B8)
}
