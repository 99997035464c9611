/*
 * Used as an onClick: stores consent in settings first, then clears the flag that keeps the
 * privacy dialog visible.
 */
package com.dorberix.ui

import com.dorberix.SettingsManager

/** 隐私协议"同意"按钮 onClick（标记同意 + 关闭弹窗）。 */
internal class PrivacyAgreeAction(
    private val settings: SettingsManager,
    private val showPrivacyDialog: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    override operator fun invoke() {
        settings.privacyAgreed = true
        showPrivacyDialog.value = false
    }
}
