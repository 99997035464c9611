/*
 * Renders the special-practice tab as a full-size box, inset below the top of the screen and
 * padded by 16 dp. Its content comes from MainScreenBoxContent, using the current orientation, the
 * configuration and the navigation controller.
 */
package com.dorberix.ui.screens

import android.content.res.Configuration
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

// 专项练习 Tab：训练 / 测试 / 错题回顾 / 闯关 四宫格
@Composable
fun SpecialHomeScreen(navController: NavController) {
    val conf = LocalConfiguration.current
    val isLandscape = conf.orientation == Configuration.ORIENTATION_LANDSCAPE
    BoxWithConstraints(modifier = Modifier.fillMaxSize().screenTopInset().padding(16.dp)) {
        // MainScreenBoxContent returns a function of the box scope, so it is invoked with this to
        // draw inside the measured constraints.
        MainScreenBoxContent(isLandscape, conf, navController)(this)
    }
}
