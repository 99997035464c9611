/*
 * No-argument callback that hands setPolicyWeb its held pair state and a null value.
 */
package com.dorberix.ui.screens

import androidx.compose.runtime.MutableState

internal class ClosePolicyWebAction(
    private val policyWebState: MutableState<Pair<String, String>?>,
) : () -> Unit {
    override fun invoke() {
        setPolicyWeb(policyWebState, null)
    }
}
