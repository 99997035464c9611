/*
 * Composable that draws a text button's label in the theme primary colour, choosing one of five
 * fixed strings from four boolean states.
 */
package com.dorberix.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class LoginTextButtonLabel(
    private val isHuaweiBindState: MutableState<Boolean>,
    private val huaweiBindRegisterState: MutableState<Boolean>,
    private val isForgotState: MutableState<Boolean>,
    private val isRegisterState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            text = if (isHuaweiBind(isHuaweiBindState)) {
                if (huaweiBindRegister(huaweiBindRegisterState)) {
                    "已有账号？直接绑定"
                } else {
                    "没有账号？注册新账号并绑定"
                }
            } else if (isForgot(isForgotState)) {
                "返回登录"
            } else if (isRegister(isRegisterState)) {
                "已有账号？去登录"
            } else {
                "没有账号？去注册"
            },
            color = MaterialTheme.colorScheme.primary
        )
    }
}
