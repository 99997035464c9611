/*
 * Renames the profile held in renamingId to the trimmed name, then clears renamingId.
 */
package com.dorberix.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dorberix.QuizViewModel

internal class RenameProfileAction(
    private val vm: QuizViewModel,
    private val renamingId: MutableState<Int?>,
    private val renameName: MutableState<String>,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        val id = renamingId.value!!
        val trimmed = renameName.value.trim()
        // Blank input sends nothing; " Work " is sent as "Work".
        if (trimmed.isNotEmpty()) {
            vm.renameProfile(id, trimmed, RenameProfileResultCallback(context))
        }
        // Runs even when nothing was sent.
        renamingId.value = null
    }
}
