/*
 * Resets deletingId to null, discarding any profile id marked for deletion.
 */
package com.dorberix.ui.screens

import androidx.compose.runtime.MutableState

internal class CloseDeleteAction(
    private val deletingId: MutableState<Int?>
) : () -> Unit {
    override fun invoke() {
        deletingId.value = null
    }
}
