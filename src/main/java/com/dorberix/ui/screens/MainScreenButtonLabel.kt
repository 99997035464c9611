package com.dorberix.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/**
 * Label of the records button under the mode grid; a dark indigo, readable on its light indigo
 * button.
 */
internal val MainScreenButtonLabel: @Composable RowScope.() -> Unit = {
    Text("闯关记录", color = Color(0xFF4338CA), fontWeight = FontWeight.Bold)
}
