/*
 * Supplies a fresh Compose state for the home tab, starting on SMART, each time it is invoked.
 */
package com.dorberix.ui

import com.dorberix.ui.screens.HomeTab

internal object InitialHomeTabState : () -> androidx.compose.runtime.MutableState<HomeTab> {
    override fun invoke(): androidx.compose.runtime.MutableState<HomeTab> =
        androidx.compose.runtime.mutableStateOf(HomeTab.SMART)
}
