/*
 * Draws the account screen, one form that works in four modes: password login, registration,
 * password reset, and binding an account after a Huawei sign-in. The Boolean mode flags choose
 * which fields, labels and links appear. Each field is a remembered state holder, and the
 * composable reads it through a delegated var. Event handlers (SendCodeAction, LoginSubmitAction,
 * PinInputFilter and the rest) get the holders themselves, so they can read and write form state
 * from outside the composable through the small accessor functions at the end. The Huawei path
 * calls the auth provider's signIn, may launch a consent activity, and then exchanges the returned
 * auth code with ApiClient.huaweiLogin.
 */
package com.dorberix.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorberix.SettingsManager
import com.dorberix.auth.HuaweiAuthAccount
import com.dorberix.auth.HuaweiAuthFactory
import com.dorberix.auth.HuaweiAuthState
import com.dorberix.net.ApiClient
import com.dorberix.update.findActivity
import com.dorberix.ui.PRIVACY_URL
import com.dorberix.ui.TERMS_URL
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Which mode is shown follows a fixed precedence: Huawei bind first, then reset, then register,
 * and otherwise login. If both isForgot and isRegister are true, the screen shows the reset
 * subtitle.
 */
@Composable
fun LoginScreen(
    settings: SettingsManager,
    onLoginSuccess: () -> Unit,
    onGuestMode: () -> Unit,
) {
    // Each holder is created once and kept with remember, then used through a delegated var. The
    // holder object can be passed to handlers while the body keeps plain property syntax. The
    // email starts from the saved settings.authEmail, or an empty string when that is null.
    val emailState = remember { mutableStateOf(settings.authEmail ?: "") }; var email by emailState
    val pinState = remember { mutableStateOf("") }; var pin by pinState      // 登录/注册 的「设置密码」
    val confirmPinState = remember { mutableStateOf("") }; var confirmPin by confirmPinState     // 忘记密码 的「确认密码」
    val codeState = remember { mutableStateOf("") }; var code by codeState
    val loadingState = remember { mutableStateOf(false) }; var loading by loadingState
    val sendingCodeState = remember { mutableStateOf(false) }; var sendingCode by sendingCodeState
    val errorState = remember { mutableStateOf<String?>(null) }; var error by errorState
    val infoState = remember { mutableStateOf<String?>(null) }; var info by infoState
    // Kept as a plain delegated var because no handler needs it. An empty value hides the marquee
    // and shows the VIP hint near the bottom of the form.
    var promoTicker by remember { mutableStateOf("") }   // 运营滚动文案（后端动态拉，留空不显示）

    // 进入页即拉运营滚动文案（静默失败、留空不显示）
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the fetch runs once each time the screen enters composition. Any
        // exception leaves promoTicker empty.
        try {
            val promo = ApiClient(settings.cloudUrl).fetchPromo()
            if (promo.active) {
                // A blank ticker falls back to the joined texts. For example, an empty ticker with
                // texts ["A","B"] gives "A  ·  B". An empty list gives a blank string, which is
                // then ignored.
                val marquee = promo.ticker.ifBlank { promo.texts.joinToString("  ·  ") }
                if (marquee.isNotBlank()) promoTicker = marquee
            }
        } catch (_: Exception) {
            // 静默：拉取失败不显示广告条，不影响登录功能
        }
    }

    val isRegisterState = remember { mutableStateOf(false) }; var isRegister by isRegisterState
    val isForgotState = remember { mutableStateOf(false) }; var isForgot by isForgotState   // 忘记密码
    // 华为一键登录后服务端返回 need_bind 时的票据 + 绑定邮箱态
    val huaweiTicketState = remember { mutableStateOf<String?>(null) }; var huaweiTicket by huaweiTicketState
    val isHuaweiBindState = remember { mutableStateOf(false) }; var isHuaweiBind by isHuaweiBindState
    // Only read while isHuaweiBind is true. Its false state is the bind-to-existing-account
    // sub-mode.
    val huaweiBindRegisterState = remember { mutableStateOf(false) }; var huaweiBindRegister by huaweiBindRegisterState  // 未注册邮箱 → 注册模式
    // 默认勾选态（界面当前未读取）
    var agreeDefault by remember { mutableStateOf(true) }
    // Starts unchecked and is set back to false on every mode change, back navigation and
    // need_bind result.
    val agreePolicyState = remember { mutableStateOf(false) }; var agreePolicy by agreePolicyState  // 注册时合规告知勾选
    // A non-null value opens PolicyWebDialog with the (title, url) pair. Setting it back to null
    // closes the dialog.
    val policyWebState = remember { mutableStateOf<Pair<String, String>?>(null) }; var policyWeb by policyWebState // (title, url) 站内阅读
    // Zero means no cooldown is running. The send-code button is enabled only at zero.
    val countdownState = remember { mutableIntStateOf(0) }; var countdown by countdownState   // 验证码倒计时

    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // 验证码倒计时：每秒减一，直到归零
    LaunchedEffect(countdown) {
        // The effect is keyed on countdown, so each decrement restarts it for the next second.
        // Starting at 60, it ticks down to 0 in about 60 seconds, then does nothing and the chain
        // stops. Changing the value by hand cancels the pending delay and restarts the chain from
        // the new value.
        if (countdown > 0) {
            delay(1000)
            countdown -= 1
        }
    }

    // 华为一键登录授权回调：解析出账号后交给服务端换票，结果回写 UI
    val huaweiConsentLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val account: HuaweiAuthAccount? =
            HuaweiAuthFactory.auth().parseResult(result.data)
        // When parseResult yields no account, nothing happens and no error is shown.
        if (account != null) {
            loading = true
            error = null
            info = null
            // Runs in the composition scope, so leaving the screen cancels the exchange. The
            // loading flag is cleared before the status is checked, so every branch leaves the
            // form usable again.
            scope.launch {
                val client = ApiClient(settings.cloudUrl)
                val outcome = client.huaweiLogin(account.authCode)
                loading = false
                when (outcome.status) {
                    "ok" -> {
                        // On "ok" the whole session is saved to settings and guest mode is turned
                        // off before onLoginSuccess is called. A null account is stored as an
                        // empty email.
                        settings.authEmail = outcome.account ?: ""
                        settings.authToken = outcome.token
                        settings.userId = outcome.userId
                        settings.isVip = outcome.isVip
                        settings.vipExpires = outcome.vipExpires
                        settings.isGuest = false
                        onLoginSuccess()
                    }
                    "need_bind" -> {
                        // 华为有但本站没绑，走既有的注册/绑定表单
                        huaweiTicket = outcome.ticket
                        // On "need_bind" the form starts in the bind-to-existing sub-mode and
                        // keeps the ticket for the next submit. Pin and code are cleared so no
                        // earlier input is reused.
                        isHuaweiBind = true
                        huaweiBindRegister = false
                        pin = ""
                        code = ""
                        agreePolicy = false   // 补注册须重新勾选合规
                    }
                    else -> error = outcome.error ?: "华为账号登录失败"
                }
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().screenTopInset().verticalScroll(rememberScrollState()).imePadding().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // 产品图标（圆角裁切）
        androidx.compose.foundation.Image(
            painter = androidx.compose.ui.res.painterResource(id = com.dorberix.R.mipmap.ic_launcher),
            contentDescription = "秒算侠图标",
            modifier = Modifier
                .size(88.dp)
                .clip(RoundedCornerShape(22.dp)),
        )
        Spacer(Modifier.height(8.dp))
        Text("秒算侠", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        // The subtitle follows the same precedence as the mode logic. In bind mode, the sub-mode
        // flag picks between the register text and the bind text.
        Text(
            if (isHuaweiBind) {
                if (huaweiBindRegister) "注册新账号并绑定华为账号" else "首次使用华为账号，绑定你的账号"
            } else if (isForgot) "重置账号密码" else if (isRegister) "注册账号以同步训练数据" else "登录账号以同步训练数据",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
        )

        // 顶部滚动广告条（跑马灯）；无 promoTicker 不显示
        if (promoTicker.isNotEmpty()) {
            Spacer(Modifier.height(14.dp))
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 10.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // With maxLines = 1, a ticker wider than the screen scrolls sideways through
                // basicMarquee instead of wrapping.
                Text(
                    text = promoTicker,
                    color = androidx.compose.ui.graphics.Color(0xFF4F46E5),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    modifier = Modifier
                        .fillMaxWidth()
                        .basicMarquee(),
                )
            }
        }

        Spacer(Modifier.height(24.dp))

        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surfaceVariant,
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                // Any edit clears both error and info, so an old message goes away as soon as the
                // user changes the email.
                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it; error = null; info = null },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !loading,
                    label = { Text("邮箱") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    singleLine = true,
                )
                Spacer(Modifier.height(12.dp))
                // Input goes through PinInputFilter together with the error and info holders. The
                // label comes from PasswordLabel, whose result is called inside the label slot, so
                // the mode flags are read when the label is composed.
                OutlinedTextField(
                    value = pin,
                    onValueChange = PinInputFilter(pinState, errorState, infoState),
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !loading,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    label = { PasswordLabel(isForgotState, isHuaweiBindState, huaweiBindRegisterState)() },
                    singleLine = true,
                )
                // 忘记密码：再输一次新密码防输错
                if (isForgot) {
                    Spacer(Modifier.height(12.dp))
                    // Only the reset mode asks for the new password twice. Login and register use
                    // the single pin field.
                    OutlinedTextField(
                        value = confirmPin,
                        onValueChange = ConfirmPinInputFilter(confirmPinState, errorState),
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !loading,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        label = { Text("确认密码") },
                        singleLine = true,
                    )
                }
                // 注册 / 忘记密码 / 华为绑定-注册模式 → 必填邮箱验证码 + 倒计时
                if (isRegister || isForgot || (isHuaweiBind && huaweiBindRegister)) {
                    // An emailed code is required for register, reset and bind-with-register.
                    // Plain login and bind-to-existing ask for no code.
                    Spacer(Modifier.height(12.dp))
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        OutlinedTextField(
                            value = code,
                            onValueChange = CodeInputFilter(codeState, errorState),
                            modifier = Modifier.weight(1f),
                            enabled = !loading,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            label = { Text("验证码") },
                            singleLine = true,
                        )
                        // SendCodeAction receives isForgotState, so it can tell reset from
                        // registration. It also receives countdownState for the cooldown. The
                        // button stays disabled while loading, while a send is in progress, or
                        // while countdown is above zero.
                        OutlinedButton(
                            onClick = SendCodeAction(scope, settings, emailState, errorState, sendingCodeState, infoState, isForgotState, countdownState),
                            // 发送中或倒计时期间不可重发
                            enabled = !loading && !sendingCode && countdown == 0,
                            shape = RoundedCornerShape(12.dp),
                        ) { SendCodeButtonLabel(sendingCodeState, countdownState)(this) }
                    }
                }
                // 注册 / 华为绑定-注册模式 → 勾选同意用户协议与隐私政策，链接可点开站内阅读
                if (isRegister || (isHuaweiBind && huaweiBindRegister)) {
                    // The agreement row appears only when a new account would be created:
                    // register, or bind in register sub-mode. Reset does not show it.
                    Spacer(Modifier.height(12.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        Checkbox(
                            checked = agreePolicy,
                            onCheckedChange = AgreePolicyAction(agreePolicyState),
                            enabled = !loading,
                        )
                        // The "terms" and "privacy" annotations cover only the bracketed titles.
                        // Each pop() closes one, so "和" and the closing sentence carry no tag.
                        val ann = androidx.compose.ui.text.buildAnnotatedString {
                            append("我已阅读并同意")
                            pushStringAnnotation("terms", TERMS_URL)
                            withStyle(androidx.compose.ui.text.SpanStyle(
                                color = MaterialTheme.colorScheme.primary,
                                textDecoration = androidx.compose.ui.text.style.TextDecoration.Underline,
                            )) { append("《用户协议》") }
                            pop()
                            append("和")
                            pushStringAnnotation("privacy", PRIVACY_URL)
                            withStyle(androidx.compose.ui.text.SpanStyle(
                                color = MaterialTheme.colorScheme.primary,
                                textDecoration = androidx.compose.ui.text.style.TextDecoration.Underline,
                            )) { append("《隐私政策》") }
                            pop()
                            append("，注册账号主体为完全民事行为能力人")
                        }
                        // 点链接打开站内协议页，点其余文字切换勾选
                        ClickableText(
                            text = ann,
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodySmall.copy(
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 12.sp,
                            ),
                            // 站内阅读协议，阅读后返回登录页继续注册
                            onClick = PolicyLinkClick(ann, TERMS_URL, PRIVACY_URL, policyWebState, agreePolicyState),
                        )
                    }
                }
                // Error and info are separate holders and can appear together, error in the
                // theme's error colour and info in green.
                error?.let { msg -> Spacer(Modifier.height(8.dp)); Text(msg, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
                info?.let { msg -> Spacer(Modifier.height(8.dp)); Text(msg, color = androidx.compose.ui.graphics.Color(0xFF16A34A), fontSize = 13.sp) }
                Spacer(Modifier.height(16.dp))
                // Every form holder, the settings and the success callback go to
                // LoginSubmitAction, which decides at click time what to send based on the mode
                // flags.
                Button(
                    onClick = LoginSubmitAction(
                        scope, emailState, isHuaweiBindState, huaweiTicketState, errorState, pinState, huaweiBindRegisterState,
                        agreePolicyState, codeState, loadingState, infoState, settings, onLoginSuccess, isForgotState, confirmPinState, isRegisterState,
                    ),
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    enabled = !loading,
                    shape = RoundedCornerShape(12.dp),
                ) { LoginButtonLabel(loadingState, isHuaweiBindState, huaweiBindRegisterState, isForgotState, isRegisterState) }
                Spacer(Modifier.height(8.dp))
                // 登录态（非注册/非忘记密码/非绑定）→ 忘记密码入口
                if (!isRegister && !isForgot && !isHuaweiBind) {
                    // The reset entry appears only in plain login mode. LoginResetAction gets the
                    // mode flags, the agreement flag, the messages and all three secret fields.
                    TextButton(
                        onClick = LoginResetAction(isForgotState, isRegisterState, agreePolicyState, errorState, infoState, codeState, pinState, confirmPinState),
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !loading,
                    ) { Text("忘记密码") }
                }
                // 华为绑定：返回登录
                if (isHuaweiBind) {
                    // Leaving bind mode drops the ticket and the bind sub-mode. isRegister and
                    // isForgot are left as they were, so the form goes back to whichever mode was
                    // active before the Huawei result arrived. confirmPin is not cleared here.
                    TextButton(
                        onClick = {
                            isHuaweiBind = false; huaweiBindRegister = false; huaweiTicket = null
                            error = null; info = null; code = ""; pin = ""; agreePolicy = false
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !loading,
                    ) { Text("返回") }
                }
                // 模式切换：华为绑定 ↔ 注册新账号；忘记密码 → 返回登录；登录 ↔ 注册
                TextButton(
                    onClick = {
                        if (isHuaweiBind) {
                            // One button, three meanings. In bind mode it flips the sub-mode. In
                            // reset mode it goes back to login, with both flags false. Otherwise
                            // it toggles between login and register. Every branch then clears
                            // messages, code and both passwords.
                            huaweiBindRegister = !huaweiBindRegister
                        } else if (isForgot) {
                            isForgot = false; isRegister = false
                        } else {
                            isRegister = !isRegister
                        }
                        agreePolicy = false   // 切换模式须重新勾选合规
                        error = null; info = null; code = ""; pin = ""; confirmPin = ""
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !loading,
                ) {
                    // LoginTextButtonLabel builds the label from the same four flags, and its
                    // result is called with the button's RowScope.
                    LoginTextButtonLabel(isHuaweiBindState, huaweiBindRegisterState, isForgotState, isRegisterState)(this)
                }
                // 无运营滚动文案时显示注册福利提示
                if (promoTicker.isEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "注册即送 VIP 体验，畅享全部功能",
                        color = androidx.compose.ui.graphics.Color(0xFFB8860B),
                        fontSize = 12.sp,
                    )
                    Spacer(Modifier.height(8.dp))
                } else {
                    Spacer(Modifier.height(16.dp))
                }
                // 游客体验
                OutlinedButton(
                    onClick = GuestModeAction(settings, onGuestMode),
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    enabled = !loading,
                    shape = RoundedCornerShape(12.dp),
                ) { Text("游客体验") }
                // 华为账号登录：本渠道的替身答复「不支持」，界面只显示这句答复
                HuaweiLoginButton(enabled = !loading) {
                    // Without an Activity the click is ignored. The sign-in needs an Activity to
                    // start from.
                    val activity = context.findActivity() ?: return@HuaweiLoginButton
                    scope.launch {
                        // Only two results are handled. Fail shows its message, or a fallback
                        // text. Consent launches the returned intent, and its result comes back
                        // through huaweiConsentLauncher. Any other result changes nothing here.
                        val r = HuaweiAuthFactory.auth().signIn(activity)
                        if (r is HuaweiAuthState.Fail) error = r.message ?: "华为账号登录失败"
                        else if (r is HuaweiAuthState.Consent) huaweiConsentLauncher.launch(r.signInIntent)
                    }
                }
                // 站内阅读《用户协议》/《隐私政策》
                policyWeb?.let { (title, url) ->
                    PolicyWebDialog(title, url, ClosePolicyWebAction(policyWebState))
                }
            }
        }

    }
}

// LoginScreen 表单状态的读写，供各 handler（SendCodeAction、PinInputFilter 等）使用
internal fun email(s: MutableState<String>) = s.value
/**
 * Each reader returns the holder's current value. A handler that calls one inside its click lambda
 * sees the latest input, not a value captured when the composable ran.
 */
internal fun sendingCode(s: MutableState<Boolean>) = s.value
/**
 * MutableIntState is read through intValue, which avoids boxing the Int.
 */
internal fun countdown(s: MutableIntState) = s.intValue
internal fun isForgot(s: MutableState<Boolean>) = s.value
internal fun isRegister(s: MutableState<Boolean>) = s.value
internal fun isHuaweiBind(s: MutableState<Boolean>) = s.value
internal fun huaweiBindRegister(s: MutableState<Boolean>) = s.value
/**
 * Writes go straight into the Compose state, so any part of LoginScreen that reads that field
 * recomposes.
 */
internal fun setError(s: MutableState<String?>, v: String?) { s.value = v }
internal fun setInfo(s: MutableState<String?>, v: String?) { s.value = v }
internal fun setPin(s: MutableState<String>, v: String) { s.value = v }
internal fun setConfirmPin(s: MutableState<String>, v: String) { s.value = v }
internal fun setCode(s: MutableState<String>, v: String) { s.value = v }
internal fun setSendingCode(s: MutableState<Boolean>, v: Boolean) { s.value = v }
/**
 * Because LoginScreen's countdown effect is keyed on this value, setting a positive number starts
 * the one-second ticks. For example, setCountdown(s, 60) counts down to 0 and re-enables the send
 * button.
 */
internal fun setCountdown(s: MutableIntState, v: Int) { s.intValue = v }
internal fun setAgreePolicy(s: MutableState<Boolean>, v: Boolean) { s.value = v }
/**
 * A non-null pair opens the in-app policy dialog, and null closes it.
 */
internal fun setPolicyWeb(s: MutableState<Pair<String, String>?>, v: Pair<String, String>?) { s.value = v }
