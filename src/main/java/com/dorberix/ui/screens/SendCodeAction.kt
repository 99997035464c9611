/*
 * Requests a verification code for the entered email. The address is checked, the sending flag is
 * raised and the messages are cleared on the calling thread. ApiClient.sendCode then runs in a
 * coroutine, and its result goes to the info, error and countdown states.
 */
package com.dorberix.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dorberix.SettingsManager
import com.dorberix.net.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SendCodeAction(
    private val scope: CoroutineScope,
    private val settings: SettingsManager,
    private val emailState: MutableState<String>,
    private val errorState: MutableState<String?>,
    private val sendingCodeState: MutableState<Boolean>,
    private val infoState: MutableState<String?>,
    private val isForgotState: MutableState<Boolean>,
    private val countdownState: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        val e = email(emailState).trim()
        // Only the presence of @ is checked, so input such as "a@" passes and is sent.
        if (!e.contains("@")) {
            setError(errorState, "请先输入正确的邮箱地址")
            return
        }

        setSendingCode(sendingCodeState, true)
        setError(errorState, null)
        setInfo(infoState, null)

        scope.launch {
            val api = ApiClient(settings.cloudUrl)
            // The forgot flag selects the "password" code type; otherwise "register" is used.
            val type = if (isForgot(isForgotState)) "password" else "register"
            val (success, message) = api.sendCode(e, type)
            // The sending flag is reset before the branch, so it ends on both a success and a
            // failure result.
            setSendingCode(sendingCodeState, false)
            if (success) {
                setInfo(infoState, "验证码已发送至 $e，5分钟内有效")
                setCountdown(countdownState, 60)
            } else {
                setError(errorState, message ?: "验证码发送失败")
            }
        }
    }
}
