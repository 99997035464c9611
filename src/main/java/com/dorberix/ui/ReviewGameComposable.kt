/*
 * Adapts the review game screen to a navigation destination, pulling a threshold from the route's
 * arguments before composing ReviewGameScreen.
 */
package com.dorberix.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.dorberix.QuizViewModel
import com.dorberix.ui.screens.ReviewGameScreen

class ReviewGameComposable(private val navController: NavHostController, private val vm: QuizViewModel) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // The 10f fallback applies only when the bundle is null; otherwise the stored float is
        // widened, e.g. 7.5f becomes 7.5.
        val threshold = (entry.arguments?.getFloat("threshold") ?: 10f).toDouble()
        ReviewGameScreen(navController, vm, threshold)
    }
}
