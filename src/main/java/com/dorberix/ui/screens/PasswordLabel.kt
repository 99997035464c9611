/*
 * Composable password field label that picks one of three fixed strings, each stating the 10-24
 * length.
 */
package com.dorberix.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PasswordLabel(
    private val isForgotState: MutableState<Boolean>,
    private val isHuaweiBindState: MutableState<Boolean>,
    private val huaweiBindRegisterState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Forgot wins over bind; the bind text needs both bind flags true, otherwise the plain
        // label shows.
        Text(
            text = if (isForgot(isForgotState)) {
                "新密码（10-24位）"
            } else if (isHuaweiBind(isHuaweiBindState) && huaweiBindRegister(huaweiBindRegisterState)) {
                "设置密码（10-24位）"
            } else {
                "密码（10-24位）"
            }
        )
    }
}
