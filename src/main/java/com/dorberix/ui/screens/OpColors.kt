package com.dorberix.ui.screens

import androidx.compose.ui.graphics.Color

/**
 * Accent colour for each arithmetic operation and operation pair.
 *
 * Use these instead of raw hex literals so the operation palette stays in ONE place.
 */
object OpColors {
    val Add = Color(0xFF8B5CF6)
    val Sub = Color(0xFFEC4899)
    /**
     * AddSub and MulDiv colour the combined pairs, kept distinct from single-operation colours.
     */
    val AddSub = Color(0xFFD946EF)
    val Mul = Color(0xFF3B82F6)
    val Div = Color(0xFF22C55E)
    val MulDiv = Color(0xFFF59E0B)
}
