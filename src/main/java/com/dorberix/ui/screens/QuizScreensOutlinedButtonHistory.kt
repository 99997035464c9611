/*
 * RowScope content lambda for an outlined button slot, labelled "view challenge history".
 */
package com.dorberix.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val QuizScreensOutlinedButtonHistory: @Composable RowScope.() -> Unit = {
    Text("查看闯关历史")
}
