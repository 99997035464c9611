/*
 * Sets the logout-confirm flag to true; this class never clears it.
 */
package com.dorberix.ui.screens

import androidx.compose.runtime.MutableState

internal class LogoutRequestAction(
    private val showLogoutConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { showLogoutConfirm.value = true }
}
