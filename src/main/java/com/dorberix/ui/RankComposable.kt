/*
 * Adapts the rank screen to a navigation destination: the same controller and view model supplied
 * at construction are forwarded to RankScreen on every composition of the destination.
 */
package com.dorberix.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.dorberix.QuizViewModel
import com.dorberix.ui.screens.RankScreen

class RankComposable(private val navController: NavHostController, private val vm: QuizViewModel) {
    // Composable 函数
    @Composable
    operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        // The back stack entry is ignored; no route arguments are read.
        RankScreen(navController, vm)
    }
}
