/*
 * Validates the login form fields held in Compose state and, depending on which mode flags are
 * set, submits a Huawei account bind, a password reset, a registration followed by an automatic
 * login, or a plain login. Each call runs the checks first, writes the first failing message to
 * error and returns. Only after every check passes does it set loading, clear error and info, and
 * launch a coroutine on the given scope. On a successful sign-in, the returned credentials are
 * copied into settings before onLoginSuccess runs. The Huawei bind flag takes precedence over the
 * forgot and register flags.
 */
package com.dorberix.ui.screens

import com.dorberix.net.ApiClient
import kotlinx.coroutines.launch

/** 校验表单后按当前模式（华为绑定、找回密码、注册或登录）提交 */
internal class LoginSubmitAction(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val email: androidx.compose.runtime.MutableState<String>,
    private val isHuaweiBind: androidx.compose.runtime.MutableState<Boolean>,
    private val huaweiTicket: androidx.compose.runtime.MutableState<String?>,
    private val error: androidx.compose.runtime.MutableState<String?>,
    private val pin: androidx.compose.runtime.MutableState<String>,
    private val huaweiBindRegister: androidx.compose.runtime.MutableState<Boolean>,
    private val agreePolicy: androidx.compose.runtime.MutableState<Boolean>,
    private val code: androidx.compose.runtime.MutableState<String>,
    private val loading: androidx.compose.runtime.MutableState<Boolean>,
    private val info: androidx.compose.runtime.MutableState<String?>,
    private val settings: com.dorberix.SettingsManager,
    private val onLoginSuccess: () -> Unit,
    private val isForgot: androidx.compose.runtime.MutableState<Boolean>,
    private val confirmPin: androidx.compose.runtime.MutableState<String>,
    private val isRegister: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        val e = email.value.trim()
        if (isHuaweiBind.value) {
            // A missing ticket aborts before any field is checked, so no bind request is made
            // without one.
            val ticket = huaweiTicket.value ?: run { error.value = "华为授权已过期，请返回重新点击华为账号登录"; return }
            if (!e.contains("@")) { error.value = "请输入正确的邮箱地址"; return }
            // Length is counted in UTF-16 chars, so a 9-char password fails while 10 and 24 both
            // pass.
            if (pin.value.length !in 10..24) { error.value = "密码长度须为 10-24 位"; return }
            if (huaweiBindRegister.value && !agreePolicy.value) { error.value = "请先阅读并同意《用户协议》和《隐私政策》"; return }
            // The email code is required only when binding creates a new account; otherwise null
            // is sent as the code below.
            if (huaweiBindRegister.value && code.value.trim().isEmpty()) { error.value = "请输入邮箱验证码"; return }
            loading.value = true
            error.value = null
            info.value = null
            // The email and ticket are captured before launch, but pin, code and the register flag
            // are read from state inside the coroutine.
            scope.launch {
                val api = ApiClient(settings.cloudUrl)
                val result = api.huaweiBind(ticket, e, pin.value, if (huaweiBindRegister.value) code.value.trim() else null)
                // Loading is cleared before the result is checked, so the indicator stops on both
                // success and failure.
                loading.value = false
                if (result.success) {
                    settings.authEmail = e
                    settings.authToken = result.token
                    settings.userId = result.userId
                    settings.isVip = result.isVip
                    settings.vipExpires = result.vipExpires
                    settings.isGuest = false
                    onLoginSuccess()
                } else {
                    error.value = result.error ?: "绑定失败"
                }
            }
            return
        }
        if (!e.contains("@")) { error.value = "请输入正确的邮箱地址"; return }
        if (pin.value.length !in 10..24) { error.value = "密码长度须为 10-24 位"; return }
        // The confirmation must match only in forgot mode; registration does not compare
        // confirmPin.
        if (isForgot.value) { if (confirmPin.value != pin.value) { error.value = "两次密码不一致"; return } }
        if (isRegister.value && !agreePolicy.value) { error.value = "请先阅读并同意《用户协议》和《隐私政策》"; return }
        if ((isRegister.value || isForgot.value) && code.value.trim().isEmpty()) { error.value = "请输入邮箱验证码"; return }
        loading.value = true
        error.value = null
        info.value = null
        scope.launch {
            val api = ApiClient(settings.cloudUrl)
            if (isForgot.value) {
                val pair = api.resetPassword(e, pin.value, code.value.trim())
                loading.value = false
                if (pair.first) {
                    info.value = "密码已重置，请用新密码登录"
                    // After a reset, the form leaves forgot mode and clears the password and code
                    // but keeps the email, ready for a normal login.
                    isForgot.value = false
                    pin.value = ""
                    confirmPin.value = ""
                    code.value = ""
                } else {
                    error.value = pair.second ?: "重置失败"
                }
                return@launch
            }
            if (isRegister.value) {
                val regResult = api.register(e, pin.value, code.value.trim())
                if (!regResult.success) {
                    // Loading is cleared here only on failure, so it stays true through the
                    // follow-up login call.
                    loading.value = false
                    error.value = regResult.error ?: "注册失败"
                    return@launch
                }
                val loginResult = api.login(e, pin.value)
                loading.value = false
                if (loginResult.success) {
                    settings.authEmail = e
                    settings.authToken = loginResult.token
                    settings.userId = loginResult.userId
                    settings.isVip = loginResult.isVip
                    settings.vipExpires = loginResult.vipExpires
                    settings.isGuest = false
                    onLoginSuccess()
                } else {
                    // The account already exists at this point, so the form drops back to plain
                    // login mode and tells the user, through error, to sign in manually.
                    isRegister.value = false
                    error.value = "注册成功，请手动登录"
                }
            } else {
                val result = api.login(e, pin.value)
                loading.value = false
                if (result.success) {
                    settings.authEmail = e
                    settings.authToken = result.token
                    settings.userId = result.userId
                    settings.isVip = result.isVip
                    settings.vipExpires = result.vipExpires
                    settings.isGuest = false
                    onLoginSuccess()
                } else {
                    error.value = result.error ?: "登录失败"
                }
            }
        }
    }
}
