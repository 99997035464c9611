/*
 * Suspend callback that checks the typed pin by logging in to the cloud server with the email,
 * then unlocks or shows an error.
 */
package com.dorberix.ui.screens

import androidx.compose.runtime.MutableState

import com.dorberix.SettingsManager
import com.dorberix.net.ApiClient

/** 提交密码并验证 */
internal class LockScreenLogin(
    private val settings: SettingsManager,
    private val email: String,
    private val onUnlock: () -> Unit,
    private val pin: MutableState<String>,
    private val verifying: MutableState<Boolean>,
    private val errorText: MutableState<String>,
    private val showError: MutableState<Boolean>,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        val api = ApiClient(settings.cloudUrl)
        val result = api.login(email, pin.value)
        // verifying is cleared before branching, so it drops on success and on failure alike.
        verifying.value = false
        if (result.success) {
            onUnlock()
        } else {
            errorText.value = if (result.networkError)
                "网络异常，请连接网络后重试"
            else
                "密码错误"
            showError.value = true
            // A failed attempt empties the pin so the next try starts from blank input.
            pin.value = ""
        }
    }
}
