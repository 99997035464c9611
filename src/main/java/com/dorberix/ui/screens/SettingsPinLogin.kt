/*
 * Suspend pin check for the settings page: logs in with the email and pinInput, then marks
 * settings as authed or reports an error.
 */
package com.dorberix.ui.screens

import androidx.compose.runtime.MutableState

import com.dorberix.SettingsManager
import com.dorberix.net.ApiClient

/** 设置页 PIN 验证 */
internal class SettingsPinLogin(
    private val email: String,
    private val settings: SettingsManager,
    private val pinInput: MutableState<String>,
    private val pinVerifying: MutableState<Boolean>,
    private val pinVerified: MutableState<Boolean>,
    private val pinErrorText: MutableState<String>,
    private val pinError: MutableState<Boolean>,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        val api = ApiClient(settings.cloudUrl)
        val result = api.login(email, pinInput.value)
        // pinVerifying is cleared before branching, so both outcomes end the verifying state.
        pinVerifying.value = false
        if (result.success) {
            // The grant is stored on SettingsManager, and SettingsDisposeEffect resets it when
            // disposed.
            settings.settingsAuthed = true
            pinVerified.value = true
        } else {
            pinErrorText.value = if (result.networkError) "网络异常，请检查网络后重试" else "密码错误"
            pinError.value = true
            pinInput.value = ""
        }
    }
}
