/*
 * RowScope content lambda showing a left arrow followed by "back", with default text styling.
 */
package com.dorberix.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val MoreScreensTextButtonBack: @Composable RowScope.() -> Unit = {
    Text("← 返回")
}
