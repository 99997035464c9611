/*
 * Draws the check-update button's content from the checking state alone; CheckUpdateClick sets
 * that state to true and runUpdateCheck sets it back to false.
 */
package com.dorberix.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 「检测更新」按钮内容：检测中显示菊花+「正在检测…」，否则显示「检测更新」。 */
@Composable
fun RowScope.CheckUpdateLabel(checking: MutableState<Boolean>) {
    // 检测中与空闲时按钮显示内容不同。
    if (checking.value) {
        // The spinner is drawn in the theme's onPrimary colour, 18 dp wide with a 2 dp stroke, so
        // it fits beside the 15 sp text.
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            strokeWidth = 2.dp,
        )
        // The 8 dp spacer keeps the spinner and the text apart within the row.
        Spacer(Modifier.width(8.dp))
        Text("正在检测…", fontSize = 15.sp)
    } else {
        Text("检测更新", fontSize = 15.sp)
    }
}
