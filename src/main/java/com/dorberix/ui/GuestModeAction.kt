/*
 * Switches into guest mode: marks the user as a guest and clears the pending login requirement.
 */
package com.dorberix.ui

/** 進入訪客模式 */
internal class GuestModeAction(
    private val isGuest: androidx.compose.runtime.MutableState<Boolean>,
    private val needLogin: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        isGuest.value = true
        needLogin.value = false
    }
}
