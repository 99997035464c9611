/*
 * Composable content that draws a 同意 TextButton whose click runs PrivacyAgreeAction with the same
 * settings and dialog flag. The action object is rebuilt on each recomposition and holds no state
 * of its own.
 */
package com.dorberix.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.dorberix.SettingsManager

/** 隐私协议"同意"按钮 TextButton content。 */
internal class PrivacyAgreeButtonContent(
    private val settings: SettingsManager,
    private val showPrivacyDialog: androidx.compose.runtime.MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(
            onClick = PrivacyAgreeAction(settings, showPrivacyDialog),
            content = { Text("同意") },
        )
    }
}
