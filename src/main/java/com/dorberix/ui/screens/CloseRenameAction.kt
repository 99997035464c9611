/*
 * Resets renamingId to null, discarding any profile id marked for renaming.
 */
package com.dorberix.ui.screens

import androidx.compose.runtime.MutableState

internal class CloseRenameAction(
    private val renamingId: MutableState<Int?>
) : () -> Unit {
    override fun invoke() {
        renamingId.value = null
    }
}
