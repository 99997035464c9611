/*
 * Holds the login screen's shared state holders and switches them into forgot-password mode when
 * invoked as a no-argument function.
 */
package com.dorberix.ui.screens

import androidx.compose.runtime.MutableState

/**
 * 切换到忘记密码模式：退出注册模式，并清空协议勾选、提示信息与输入框。
 */
internal class LoginResetAction(
    private val isForgot: MutableState<Boolean>,
    private val isRegister: MutableState<Boolean>,
    private val agreePolicy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val info: MutableState<String?>,
    private val code: MutableState<String>,
    private val pin: MutableState<String>,
    private val confirmPin: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Register mode is turned off so only one mode stays set, and the agreement, messages and
        // three input fields are cleared so nothing from the previous mode remains.
        isForgot.value = true
        isRegister.value = false
        agreePolicy.value = false
        error.value = null
        info.value = null
        code.value = ""
        pin.value = ""
        confirmPin.value = ""
    }
}
