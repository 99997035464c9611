package com.dorberix.ui.screens

import androidx.compose.runtime.MutableState

internal class PinInputFilter(
    private val pinState: MutableState<String>,
    private val errorState: MutableState<String?>,
    private val infoState: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        // Keep printable ASCII only, at most 24 characters
        setPin(pinState, value.filter { it.code in 0x20..0x7E }.take(24))
        // Every edit clears the error and the info message; ConfirmPinInputFilter leaves info in place.
        setError(errorState, null)
        setInfo(infoState, null)
    }
}
