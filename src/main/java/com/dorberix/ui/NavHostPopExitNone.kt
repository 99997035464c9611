/*
 * A single stateless object that can be passed wherever NavHost expects a popExitTransition
 * lambda.
 */
package com.dorberix.ui

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ExitTransition
import androidx.navigation.NavBackStackEntry

/**
 * NavHost transition factory that always disables the pop-exit animation.
 */
object NavHostPopExitNone : (AnimatedContentTransitionScope<NavBackStackEntry>) -> ExitTransition {
    /**
     * The scope is not read, so every pop gets the same result.
     */
    override fun invoke(scope: AnimatedContentTransitionScope<NavBackStackEntry>) = ExitTransition.None
}
