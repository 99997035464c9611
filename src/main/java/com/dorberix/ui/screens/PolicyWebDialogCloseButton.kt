/*
 * RowScope content lambda showing the label "close" at a fixed 14sp size, independent of the
 * theme's typography.
 */
package com.dorberix.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal val PolicyWebDialogCloseButton: @Composable RowScope.() -> Unit = {
    Text("关闭", fontSize = 14.sp)
}
