/*
 * Adapts the quiz result screen to a navigation destination: the controller and view model held by
 * the instance are passed to QuizResultScreen whenever the content composes.
 */
package com.dorberix.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.dorberix.QuizViewModel
import com.dorberix.ui.screens.QuizResultScreen

class QuizResultComposable(private val navController: NavHostController, private val vm: QuizViewModel) {
    @Composable
    operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        // The back stack entry goes unused, so this route reads no arguments.
        QuizResultScreen(navController, vm)
    }
}
