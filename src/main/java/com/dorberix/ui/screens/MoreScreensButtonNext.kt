/*
 * Button-slot content lambda with RowScope receiver, rendering the fixed label "next question" in
 * default style.
 */
package com.dorberix.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val MoreScreensButtonNext: @Composable RowScope.() -> Unit = {
    Text("下一题")
}
