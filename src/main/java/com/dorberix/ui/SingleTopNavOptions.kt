/*
 * Sets launchSingleTop so navigating to the current top destination doesn't stack a duplicate.
 */
package com.dorberix.ui

import androidx.navigation.NavOptionsBuilder

internal object SingleTopNavOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(builder: NavOptionsBuilder) { builder.launchSingleTop = true }
}
