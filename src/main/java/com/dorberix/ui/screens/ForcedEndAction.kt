/*
 * An action that sets the shared forced-end state to true; repeated calls change nothing further.
 */
package com.dorberix.ui.screens

import androidx.compose.runtime.MutableState

internal class ForcedEndAction(private val forcedEnd: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { forcedEnd.value = true }
}
