/*
 * A single stateless object that can be passed wherever NavHost expects a popEnterTransition
 * lambda.
 */
package com.dorberix.ui

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.navigation.NavBackStackEntry

/**
 * NavHost transition factory that always disables the pop-enter animation.
 */
object NavHostPopEnterNone : (AnimatedContentTransitionScope<NavBackStackEntry>) -> EnterTransition {
    /**
     * The scope is not read, so every pop gets the same result.
     */
    override fun invoke(scope: AnimatedContentTransitionScope<NavBackStackEntry>) = EnterTransition.None
}
