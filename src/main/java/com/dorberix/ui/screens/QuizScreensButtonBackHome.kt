/*
 * RowScope content lambda showing "return to challenge home page" at a fixed 18sp, larger than
 * default.
 */
package com.dorberix.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal val QuizScreensButtonBackHome: @Composable RowScope.() -> Unit = {
    Text("返回闯关主页", fontSize = 18.sp)
}
