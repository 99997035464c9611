/*
 * Cleans each new confirm-PIN value and clears the error, as a function object that takes the raw
 * text.
 */
package com.dorberix.ui.screens

import androidx.compose.runtime.MutableState

internal class ConfirmPinInputFilter(
    private val confirmPinState: MutableState<String>,
    private val errorState: MutableState<String?>,
) : (String) -> Unit {
    /**
     * Example: "a\tb" becomes "ab", because tab is below 0x20.
     */
    override fun invoke(value: String) {
        // Keep printable ASCII only, at most 24 characters
        setConfirmPin(confirmPinState, value.filter { it.code in 0x20..0x7E }.take(24))
        // Only the error is cleared, so any info message stays on screen.
        setError(errorState, null)
    }
}
