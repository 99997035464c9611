/*
 * Boolean callback that forwards each checked value, with its held state, to setAgreePolicy.
 */
package com.dorberix.ui.screens

import androidx.compose.runtime.MutableState

internal class AgreePolicyAction(
    private val agreePolicyState: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        setAgreePolicy(agreePolicyState, checked)
    }
}
