/*
 * Wraps a shared Compose flag as a plain callback that can be passed wherever () -> Unit fits.
 */
package com.dorberix.ui.screens

import androidx.compose.runtime.MutableState

// Closes the logout confirmation dialog.
internal class LogoutConfirmDismiss(
    private val showLogoutConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Calling again while already false leaves the state unchanged.
        showLogoutConfirm.value = false
    }
}
