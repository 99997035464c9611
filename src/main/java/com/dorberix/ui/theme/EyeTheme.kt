package com.dorberix.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * A data class, so equality and copy cover every colour and text field.
 */
data class EyeTheme(
        val key: String,
        val name: String,
        val desc: String,
        val background: Color,
        val surface: Color,
        val surfaceVariant: Color,
        val primary: Color,
        val onBackground: Color,
        val onSurface: Color,
        val onSurfaceVariant: Color,
        val outline: Color
)
