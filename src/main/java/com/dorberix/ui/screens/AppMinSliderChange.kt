package com.dorberix.ui.screens

import androidx.compose.runtime.MutableIntState

/**
 * Updates [appMin] from a slider input value.
 */
class AppMinSliderChange(
    private val appMin: MutableIntState
) : (Float) -> Unit {
    override operator fun invoke(input: Float) {
        // toInt truncates toward zero, so 14.9 becomes 14; nothing is saved here.
        setAppMin(appMin, input.toInt())
    }
}
