/*
 * RowScope content lambda showing the label "initialize today's challenge timer" with default
 * styling.
 */
package com.dorberix.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val QuizScreensButtonInit: @Composable RowScope.() -> Unit = {
    Text("初始化今日闯关计时")
}
