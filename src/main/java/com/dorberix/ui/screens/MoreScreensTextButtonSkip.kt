/*
 * RowScope content lambda for "skip this question (counts as wrong)", drawn in the theme's
 * onSurfaceVariant color at 14sp so it looks muted.
 */
package com.dorberix.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal val MoreScreensTextButtonSkip: @Composable RowScope.() -> Unit = {
    Text("跳过本题（计为答错）", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
}
