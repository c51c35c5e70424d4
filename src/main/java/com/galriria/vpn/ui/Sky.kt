package com.galriria.vpn.ui

import androidx.compose.ui.graphics.Color

/**
 * App color palette shared by all composables.
 */
object Sky {
    // Background gradient, top to bottom.
    val BgTop = Color(0xFF0A1024)
    /**
     * Also used as the theme's background color.
     */
    val BgBottom = Color(0xFF060912)

    // Surfaces: the slightly raised layers.
    val Surface = Color(0xFF141C33)
    val SurfaceHi = Color(0xFF1D2743)

    /**
     * Also used as the theme's primary color.
     */
    val Accent = Color(0xFF38BDF8)

    // Status colors.
    val Connected = Color(0xFF10B981)
    val Connecting = Color(0xFFFBBF24)
    val Idle = Color(0xFF64748B)
    val Danger = Color(0xFFF87171)

    /**
     * These also back onSurface and onSurfaceVariant in the theme.
     */
    val TextPrimary = Color(0xFFF1F5F9)
    val TextSecondary = Color(0xFF94A3B8)
}
