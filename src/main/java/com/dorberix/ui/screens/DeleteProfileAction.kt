/*
 * Requests deletion of the profile held in deletingId, then clears it.
 */
package com.dorberix.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dorberix.QuizViewModel

internal class DeleteProfileAction(
    private val vm: QuizViewModel,
    private val deletingId: MutableState<Int?>,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        // Null deletingId throws here.
        val id = deletingId.value!!
        vm.deleteProfile(id, DeleteProfileResultCallback(context))
        // Cleared regardless of the request's outcome.
        deletingId.value = null
    }
}
