/*
 * Adapts the train game screen to a navigation destination: the controller and view model supplied
 * at construction are forwarded to TrainGameScreen whenever the destination composes.
 */
package com.dorberix.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.dorberix.QuizViewModel
import com.dorberix.ui.screens.TrainGameScreen

class TrainGameComposable(private val navController: NavHostController, private val vm: QuizViewModel) {
    // Composable 函数
    @Composable
    operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        // The back stack entry is ignored, so no arguments reach the screen.
        TrainGameScreen(navController, vm)
    }
}
