/*
 * Adapts the train home screen to a navigation destination; unlike most sibling adapters, it also
 * carries a SettingsManager, which it forwards with the controller and view model.
 */
package com.dorberix.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.dorberix.QuizViewModel
import com.dorberix.SettingsManager
import com.dorberix.ui.screens.TrainHomeScreen

class TrainHomeComposable(private val navController: NavHostController, private val vm: QuizViewModel, private val settings: SettingsManager) {
    @Composable
    operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        // The back stack entry is unused; no route arguments are read.
        TrainHomeScreen(navController, vm, settings)
    }
}
