/*
 * Declares a navigation argument as a Float defaulting to 10, the same value ReviewGameComposable
 * falls back to.
 */
package com.dorberix.ui

import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavType

object ThresholdArgument: (NavArgumentBuilder) -> Unit {
    override fun invoke(builder: NavArgumentBuilder) {
        builder.type = NavType.FloatType
        builder.defaultValue = 10.0f
    }
}
