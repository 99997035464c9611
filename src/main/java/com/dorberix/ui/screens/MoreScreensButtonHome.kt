/*
 * Button-slot content as a RowScope composable lambda, showing the fixed label "return to home
 * page".
 */
package com.dorberix.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val MoreScreensButtonHome: @Composable RowScope.() -> Unit = {
    Text("返回首页")
}
