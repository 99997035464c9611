/*
 * A button label showing the minutes for segment index next, taken from
 * SmartSessionPlan.SEGMENTS_MIN, so next must select an existing entry there.
 */
package com.dorberix.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class SmartExtendButtonLabel(private val next: Int) {
    @Composable
    operator fun RowScope.invoke() { Text("延长至 ${SmartSessionPlan.SEGMENTS_MIN[next]} 分钟") }
}
