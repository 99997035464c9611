/*
 * Logs the user out after they confirm.
 */
package com.dorberix.ui.screens

import androidx.compose.runtime.MutableState
import com.dorberix.QuizViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class LogoutAction(
    private val coroutineScope: CoroutineScope,
    private val showLogoutConfirm: MutableState<Boolean>,
    private val vm: QuizViewModel,
    private val onLogout: () -> Unit
) : () -> Unit {
    /** Closes the confirm dialog, clears local data and logs out. */
    override operator fun invoke() {
        // The dialog closes at once, without waiting for the coroutine below.
        setShowLogoutConfirm(showLogoutConfirm, false)
        // Runs in the caller's scope, so cancelling that scope stops the clear and the logout.
        coroutineScope.launch {
            vm.clearLocalData()
            // This is reached only after clearLocalData has returned inside this coroutine.
            onLogout()
        }
    }
}
