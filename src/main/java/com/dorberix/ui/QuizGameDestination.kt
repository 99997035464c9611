/*
 * Adapts QuizGameScreen to the composable function type used for Navigation Compose destination
 * content, passing the captured navController and view model on each composition.
 */
package com.dorberix.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.dorberix.QuizViewModel
import com.dorberix.ui.screens.QuizGameScreen

class QuizGameDestination(
    private val navController: NavHostController,
    private val vm: QuizViewModel
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(@Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope, @Suppress("UNUSED_PARAMETER") entry: NavBackStackEntry) {
        // The scope and back stack entry are unused, so the game reads no route arguments.
        QuizGameScreen(navController, vm)
    }
}
