/*
 * RowScope content lambda for an outlined button slot, showing the label "return to home page".
 */
package com.dorberix.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val MoreScreensOutlinedButtonHome: @Composable RowScope.() -> Unit = {
    Text("返回首页")
}
