package com.dorberix.ui.screens

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** The settings screen's own small type scale (sp), kept in ONE place. */
object SettingsType {
    val SECTION = 13.sp
    val TITLE = 16.sp
    val BODY = 14.sp
    val SUB = 12.sp
    val FOOTNOTE = 11.sp
    val SCREEN_TITLE = 20.sp
    /**
     * Same 14sp as BODY, but a separate constant, so changing one leaves the other.
     */
    val ROW_VALUE = 14.sp

    // Shared style presets.
    @Composable fun value(): TextStyle = TextStyle(fontSize = TITLE, fontWeight = FontWeight.Bold)
    /** Secondary colour for row values. */
    @Composable fun rowValueColor(): Color = MaterialTheme.colorScheme.onSurfaceVariant
    /**
     * Hints use the same secondary colour as row values, at the smaller 12sp SUB size.
     */
    @Composable fun hint(): TextStyle =
        TextStyle(color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = SUB)
}
