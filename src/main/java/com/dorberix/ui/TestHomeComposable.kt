/*
 * Adapts the test home screen to a navigation destination: the controller and view model held here
 * are forwarded to TestHomeScreen on composition.
 */
package com.dorberix.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.dorberix.QuizViewModel
import com.dorberix.ui.screens.TestHomeScreen

class TestHomeComposable(private val navController: NavHostController, private val vm: QuizViewModel) {
    @Composable
    operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        // The back stack entry goes unused; this route takes no arguments.
        TestHomeScreen(navController, vm)
    }
}
