/*
 * RowScope content lambda for an outlined button slot, labelled "view national leaderboard".
 */
package com.dorberix.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val QuizScreensOutlinedButtonRanking: @Composable RowScope.() -> Unit = {
    Text("查看全国排行榜")
}
