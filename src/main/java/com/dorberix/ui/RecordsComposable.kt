/*
 * Adapts the records screen to a navigation destination: the controller and view model given at
 * construction are forwarded to RecordsScreen whenever the destination composes.
 */
package com.dorberix.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.dorberix.QuizViewModel
import com.dorberix.ui.screens.RecordsScreen

class RecordsComposable(private val navController: NavHostController, private val vm: QuizViewModel) {
    // Composable 函数
    @Composable
    operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        // The back stack entry is unused, so no route arguments reach the screen.
        RecordsScreen(navController, vm)
    }
}
