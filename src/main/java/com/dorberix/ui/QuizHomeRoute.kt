/*
 * Bridges the quiz home screen into navigation. The route keeps the controller, view model and
 * settings it was built with, and passes all three to the screen each time it composes.
 */
package com.dorberix.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dorberix.QuizViewModel
import com.dorberix.SettingsManager
import com.dorberix.ui.screens.QuizHomeScreen

class QuizHomeRoute(
    private val navController: NavHostController,
    private val vm: QuizViewModel,
    private val settings: SettingsManager
) {
    @Composable operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        QuizHomeScreen(navController, vm, settings)
    }
}
