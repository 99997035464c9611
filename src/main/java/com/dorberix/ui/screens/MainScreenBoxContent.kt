/*
 * Lays out the main menu as four mode tiles and a full-width records button, sized from the width
 * the enclosing BoxWithConstraints reports. Each tile is a GridItem given an image, a title, a
 * two-line caption, a route string, a tint and the shared NavController. The button hands the same
 * controller to NavigateToRecords. Landscape puts all four tiles in one row; portrait splits them
 * into two rows of two, separated by the same spacing.
 */
package com.dorberix.ui.screens

import android.content.res.Configuration
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.dorberix.R

internal class MainScreenBoxContent(
    private val isLandscape: Boolean,
    private val conf: Configuration,
    private val navController: NavController,
) {
    /**
     * Needs a BoxWithConstraintsScope, so it can only run inside BoxWithConstraints, whose
     * maxWidth drives all tile sizing.
     */
    @Composable
    operator fun invoke(scope: androidx.compose.foundation.layout.BoxWithConstraintsScope) {
        val spacing = 12.dp
        val maxW = scope.maxWidth
        val columns = if (isLandscape) 4 else 2
        // Subtracts the gaps between columns, then splits the rest evenly; for example, portrait
        // at 360dp gives (360 - 12) / 2 = 174dp. Tiles still get their width from weight(1f), so
        // this value only sets the row height.
        val tileSize: Dp = (maxW - spacing * (columns - 1)) / columns
        // Read only for the landscape cap below; for example, a height of 400dp gives a cap of
        // 180dp, which shortens a 191dp tile to a 180dp row.
        val screenH = conf.screenHeightDp.dp
        // In landscape the row height is capped at 45% of the screen height, but never below 88dp
        val rowHeight: Dp = if (isLandscape) tileSize.coerceAtMost((screenH * 0.45f).coerceAtLeast(88.dp)) else tileSize

        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            // Both branches show the same four tiles in the same order with the same routes, so a
            // change to a tile must be made in both.
            if (isLandscape) {
                Row(
                    modifier = Modifier.fillMaxWidth().height(rowHeight),
                    horizontalArrangement = Arrangement.spacedBy(spacing),
                    verticalAlignment = Alignment.Top
                ) {
                    // Equal weights split the row width, minus the three spacedBy gaps, evenly
                    // among the four tiles.
                    GridItem(R.drawable.mode_training, "训练模式", "口诀训练\n循序渐进", "train_home", Color(0xFFDBEAFE), navController, Modifier.weight(1f))
                    GridItem(R.drawable.mode_test, "测试模式", "综合测验\n全面检测", "test_home", Color(0xFFD1FAE5), navController, Modifier.weight(1f))
                    GridItem(R.drawable.mode_review, "错题回顾", "查漏补缺\n反复练习", "review", Color(0xFFFEF3C7), navController, Modifier.weight(1f))
                    GridItem(R.drawable.mode_challenge, "闯关模式", "限时挑战\n勇攀高峰", "quiz_home", Color(0xFFFEE2E2), navController, Modifier.weight(1f))
                }
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth().height(rowHeight),
                    horizontalArrangement = Arrangement.spacedBy(spacing),
                    verticalAlignment = Alignment.Top
                ) {
                    GridItem(R.drawable.mode_training, "训练模式", "口诀训练\n循序渐进", "train_home", Color(0xFFDBEAFE), navController, Modifier.weight(1f))
                    GridItem(R.drawable.mode_test, "测试模式", "综合测验\n全面检测", "test_home", Color(0xFFD1FAE5), navController, Modifier.weight(1f))
                }
                // Matches the horizontal gap, so portrait tiles keep even spacing in both
                // directions.
                Spacer(Modifier.height(spacing))
                Row(
                    modifier = Modifier.fillMaxWidth().height(rowHeight),
                    horizontalArrangement = Arrangement.spacedBy(spacing),
                    verticalAlignment = Alignment.Top
                ) {
                    GridItem(R.drawable.mode_review, "错题回顾", "查漏补缺\n反复练习", "review", Color(0xFFFEF3C7), navController, Modifier.weight(1f))
                    GridItem(R.drawable.mode_challenge, "闯关模式", "限时挑战\n勇攀高峰", "quiz_home", Color(0xFFFEE2E2), navController, Modifier.weight(1f))
                }
            }

            // Separates the grid from the records button by the same gap used between tiles.
            Spacer(Modifier.height(spacing))

            Button(
                onClick = NavigateToRecords(navController),
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = androidx.compose.foundation.shape.RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE0E7FF))
            ) {
                // The label is a separate composable, so its content is set outside this layout.
                MainScreenButtonLabel()
            }
        }
    }
}
