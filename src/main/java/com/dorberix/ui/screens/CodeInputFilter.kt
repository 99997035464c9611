/*
 * Text-change callback that passes setCode at most six characters and setError null on every edit.
 */
package com.dorberix.ui.screens

import androidx.compose.runtime.MutableState

internal class CodeInputFilter(
    private val codeState: MutableState<String>,
    private val errorState: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        setCode(codeState, value.take(6))
        setError(errorState, null)
    }
}
