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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorberix.SettingsManager
import com.dorberix.auth.HuaweiAuthAccount
import com.dorberix.auth.HuaweiAuthFactory
import com.dorberix.net.ApiClient
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun LoginScreen(
    settings: SettingsManager,
    onLoginSuccess: () -> Unit,
    onGuestMode: () -> Unit,
) {
    // The saved email is read only on first composition. Later changes to settings.authEmail do
    // not refill the field.
    var email by remember { mutableStateOf(settings.authEmail ?: "") }
    // Shared by login, register, reset (as the new password) and bind. Every mode switch blanks
    // it.
    var pin by remember { mutableStateOf("") }      // 登录/注册 的「设置密码」
    var pin2 by remember { mutableStateOf("") }     // 忘记密码 的「确认密码」
    var code by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var sendingCode by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var info by remember { mutableStateOf<String?>(null) }
    var promoTicker by remember { mutableStateOf("") }   // 运营滚动文案（后端动态拉，留空不显示）

    // 进入页即拉运营滚动文案（静默失败、留空不显示）
    LaunchedEffect(Unit) {
        try {
            val promo = ApiClient("https://app.sample-host.example").fetchPromo()
            if (promo.active) {
                // A non-blank ticker wins; otherwise the texts are joined. For example, ["a", "b"]
                // becomes "a  ·  b". An empty list gives a blank string, and the bar stays hidden.
                val marquee = promo.ticker.ifBlank { promo.texts.joinToString("  ·  ") }
                if (marquee.isNotBlank()) promoTicker = marquee
            }
        } catch (_: Exception) {
            // 静默：拉取失败不显示广告条，不影响登录功能
        }
    }

    var isRegister by remember { mutableStateOf(false) }
    // Reset mode and register mode are never both true; every button that sets one clears the
    // other.
    var isForgot by remember { mutableStateOf(false) }   // 忘记密码
    // 华为一键登录后服务端返回 need_bind 时的票据 + 绑定邮箱态
    var huaweiTicket by remember { mutableStateOf<String?>(null) }
    var isHuaweiBind by remember { mutableStateOf(false) }
    var huaweiBindRegister by remember { mutableStateOf(false) }  // 未注册邮箱 → 注册模式
    // 默认勾选态（界面当前未读取）
    var agreeDefault by remember { mutableStateOf(true) }
    // Starts unchecked and is reset on every mode change, so consent is always given fresh for
    // each registration attempt.
    var agreePolicy by remember { mutableStateOf(false) }  // 注册时合规告知勾选
    var policyWeb by remember { mutableStateOf<Pair<String, String>?>(null) } // (title, url) 站内阅读
    // 0 means no countdown is running. Any positive value blocks resending.
    var countdown by remember { mutableIntStateOf(0) }   // 验证码倒计时

    val scope = rememberCoroutineScope()

    // 验证码倒计时：每秒减一，直到归零
    LaunchedEffect(countdown) {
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
        // A null account, such as a cancelled consent or unparsable result, leaves the screen
        // unchanged and shows no error.
        if (account != null) {
            loading = true
            error = null
            info = null
            // The launch is tied to this composition's scope. If the screen leaves composition
            // mid-request, the coroutine is cancelled.
            scope.launch {
                val client = ApiClient("https://app.sample-host.example")
                val outcome = client.huaweiLogin(account.authCode)
                // Cleared before branching, so fields and buttons are re-enabled on both success
                // and failure.
                loading = false
                when (outcome.status) {
                    "ok" -> {
                        // A null account from the server is stored as an empty string, not null.
                        settings.authEmail = outcome.account ?: ""
                        settings.authToken = outcome.token
                        settings.userId = outcome.userId
                        settings.vip = outcome.isVip
                        settings.vipExpires = outcome.vipExpires
                        settings.guest = false
                        onLoginSuccess()
                    }
                    "need_bind" -> {
                        // 华为有但本站没绑，走既有的注册/绑定表单
                        huaweiTicket = outcome.ticket
                        // Entering bind mode always starts in bind-existing, not register, and
                        // drops any earlier password and code. The email field is kept.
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

    // imePadding comes after verticalScroll, so the keyboard inset is added to the scrolled
    // content and lower fields can be scrolled above the keyboard.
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
        // Spacing between the icon, title and subtitle.
        Spacer(Modifier.height(8.dp))
        Text("秒算侠", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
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

        // Gap between the header (or the promo bar) and the form card.
        Spacer(Modifier.height(24.dp))

        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surfaceVariant,
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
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
                OutlinedTextField(
                    value = pin,
                    onValueChange = { pin = it; error = null; info = null },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !loading,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    label = { Text(if (isForgot) "新密码" else if (isHuaweiBind && huaweiBindRegister) "设置密码" else "密码") },
                    singleLine = true,
                )
                // 忘记密码：再输一次新密码防输错
                if (isForgot) {
                    Spacer(Modifier.height(12.dp))
                    OutlinedTextField(
                        value = pin2,
                        onValueChange = { pin2 = it; error = null },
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
                    Spacer(Modifier.height(12.dp))
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        OutlinedTextField(
                            value = code,
                            onValueChange = { code = it; error = null },
                            modifier = Modifier.weight(1f),
                            enabled = !loading,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            label = { Text("验证码") },
                            singleLine = true,
                        )
                        OutlinedButton(
                            onClick = {
                                if (email.isBlank()) {
                                    error = "请先输入邮箱"
                                    return@OutlinedButton
                                }
                                sendingCode = true
                                error = null
                                info = null
                                scope.launch {
                                    // A new client is built per request. Nothing is shared between
                                    // sends.
                                    val client = ApiClient("https://app.sample-host.example")
                                    // The code purpose is "forgot" only in reset mode. Register
                                    // and Huawei bind-register both ask for a "register" code.
                                    val resp = client.sendEmailCode(email, if (isForgot) "forgot" else "register")
                                    sendingCode = false
                                    // Only a Boolean true counts as success. A missing key or a
                                    // string "true" takes the error path.
                                    if (resp["ok"] == true) {
                                        countdown = 60
                                        info = "验证码已发送至邮箱，请查收"
                                    } else {
                                        error = (resp["error"] as? String) ?: "发送失败，请稍后再试"
                                    }
                                }
                            },
                            // 发送中或倒计时期间不可重发
                            enabled = !loading && !sendingCode && countdown == 0,
                            shape = RoundedCornerShape(12.dp),
                        ) { Text(if (sendingCode) "发送中" else if (countdown > 0) "${countdown}s" else "获取验证码") }
                    }
                }
                // 注册 / 华为绑定-注册模式 → 勾选同意用户协议与隐私政策，链接可点开站内阅读
                if (isRegister || (isHuaweiBind && huaweiBindRegister)) {
                    Spacer(Modifier.height(12.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        Checkbox(
                            checked = agreePolicy,
                            onCheckedChange = { agreePolicy = it },
                            enabled = !loading,
                        )
                        val ann = androidx.compose.ui.text.buildAnnotatedString {
                            append("我已阅读并同意")
                            // The tags "terms" and "privacy" must match the lookups in onClick.
                            // pop() closes each annotation so the text after it is not a link.
                            pushStringAnnotation("terms", "https://www.sample-host.example/terms/")
                            withStyle(androidx.compose.ui.text.SpanStyle(
                                color = MaterialTheme.colorScheme.primary,
                                textDecoration = androidx.compose.ui.text.style.TextDecoration.Underline,
                            )) { append("《用户协议》") }
                            pop()
                            append("和")
                            pushStringAnnotation("privacy", "https://www.sample-host.example/privacy/")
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
                            onClick = { offset ->
                                ann.getStringAnnotations("terms", offset, offset).firstOrNull()?.let {
                                    // 站内阅读协议，阅读后返回登录页继续注册
                                    policyWeb = "用户协议" to it.item; return@ClickableText
                                }
                                ann.getStringAnnotations("privacy", offset, offset).firstOrNull()?.let {
                                    policyWeb = "隐私政策" to it.item; return@ClickableText
                                }
                                agreePolicy = !agreePolicy
                            },
                        )
                    }
                }
                // Error and info can both be non-null and then show together, with error first.
                error?.let { msg -> Spacer(Modifier.height(8.dp)); Text(msg, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
                // Success hints use a fixed green, not a theme color.
                info?.let { msg -> Spacer(Modifier.height(8.dp)); Text(msg, color = androidx.compose.ui.graphics.Color(0xFF16A34A), fontSize = 13.sp) }
                Spacer(Modifier.height(16.dp))
                Button(
                    onClick = {
                        // 忘记密码 → 两次输入的新密码须一致
                        if (isForgot && pin != pin2) {
                            error = "两次输入的密码不一致"; return@Button
                        }
                        // 注册 / 华为绑定-注册模式 须勾选同意协议（邮箱登录不校验）
                        if ((isRegister || (isHuaweiBind && huaweiBindRegister)) && !agreePolicy) {
                            error = "请先勾选同意《用户协议》和《隐私政策》"; return@Button
                        }
                        loading = true
                        error = null
                        info = null
                        scope.launch {
                            val client = ApiClient("https://app.sample-host.example")
                            // Order matters: bind mode is checked before forgot and
                            // register/login. Each branch returns from the launch, so one tap
                            // sends exactly one request.
                            if (isHuaweiBind) {
                                // 华为绑定：已有邮箱=密码校验绑定 / 注册模式=设密码建号，都走 huaweiBind
                                val r = client.huaweiBind(
                                    huaweiTicket!!, email.trim(), pin, code.trim(),
                                )
                                loading = false
                                if (r["ok"] == true) {
                                    settings.authEmail = email.trim()
                                    settings.authToken = r["token"] as? String ?: ""
                                    // A JSON number may arrive as a non-Int Number, so it is read
                                    // through Number and truncated. For example, 42.0 becomes 42.
                                    // A missing or non-numeric value stores 0.
                                    settings.userId = (r["user_id"] as? Number)?.toInt() ?: 0
                                    val vr = r["is_vip"]
                                    // A Boolean is taken as-is. Any other value counts as VIP only
                                    // when it is the exact string "true", so "1", "TRUE" or a
                                    // missing key all give false.
                                    val isV = (vr as? Boolean) ?: (vr as? String == "true") ?: false
                                    settings.vip = isV
                                    settings.vipExpires = r["vip_expires"] as? String ?: ""
                                    settings.guest = false
                                    // 华为绑定成功直达首页
                                    onLoginSuccess()
                                } else {
                                    error = r["error"] as? String ?: "操作失败"
                                }
                                return@launch
                            }
                            if (isForgot) {
                                // 重置密码：email + 验证码 + 新密码，成功后自动登录直达首页
                                val r = client.forgot(email.trim(), pin, code.trim())
                                loading = false
                                if (r["ok"] == true) {
                                    settings.authEmail = email.trim()
                                    settings.authToken = r["token"] as? String ?: ""
                                    settings.userId = (r["user_id"] as? Number)?.toInt() ?: 0
                                    val vr = r["is_vip"]
                                    val isV = (vr as? Boolean) ?: (vr as? String == "true") ?: false
                                    settings.vip = isV
                                    settings.vipExpires = r["vip_expires"] as? String ?: ""
                                    settings.guest = false
                                    onLoginSuccess()
                                } else {
                                    error = r["error"] as? String ?: "重置失败"
                                }
                                return@launch
                            }
                            val resp = if (isRegister) client.register(email, pin, code)
                                       else client.login(email, pin)
                            loading = false
                            if (resp["ok"] == true) {
                                // The email is stored as typed. The other two branches store a
                                // trimmed copy.
                                settings.authEmail = email
                                settings.authToken = resp["token"] as? String ?: ""
                                settings.userId = (resp["user_id"] as? Number)?.toInt() ?: 0
                                val vr = resp["is_vip"]
                                val isV = (vr as? Boolean) ?: (vr as? String == "true") ?: false
                                settings.vip = isV
                                // On success the token, user id and VIP state are all replaced by
                                // the server's values.
                                settings.vipExpires = resp["vip_expires"] as? String ?: ""
                                // 登录/注册成功直达首页
                                onLoginSuccess()
                            } else {
                                error = resp["error"] as? String ?: "操作失败"
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    enabled = !loading,
                    shape = RoundedCornerShape(12.dp),
                ) {
                    Text(
                        if (loading) "请稍候"
                        else if (isHuaweiBind) (if (huaweiBindRegister) "注册并绑定" else "绑定")
                        else if (isForgot) "重置密码"
                        else if (isRegister) "注册"
                        else "登录"
                    )
                }
                // Space before the secondary actions; the forgot, back and switch buttons follow.
                Spacer(Modifier.height(8.dp))
                // 登录态（非注册/非忘记密码/非绑定）→ 忘记密码入口
                if (!isRegister && !isForgot && !isHuaweiBind) {
                    TextButton(
                        onClick = {
                            isForgot = true; isRegister = false
                            error = null; info = null; code = ""; pin = ""; pin2 = ""
                            agreePolicy = false
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !loading,
                    ) { Text("忘记密码") }
                }
                // 华为绑定：返回登录
                if (isHuaweiBind) {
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
                            // Toggling the bind sub-mode keeps the ticket. Only the form and
                            // required fields change.
                            huaweiBindRegister = !huaweiBindRegister
                        } else if (isForgot) {
                            isForgot = false; isRegister = false
                        } else {
                            isRegister = !isRegister
                        }
                        agreePolicy = false   // 切换模式须重新勾选合规
                        error = null; info = null; code = ""; pin = ""; pin2 = ""
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !loading,
                ) {
                    // In bind mode the switch button flips the sub-mode. In reset it returns to
                    // login, otherwise it toggles login and register.
                    Text(
                        if (isHuaweiBind) (if (huaweiBindRegister) "已有邮箱？绑定" else "注册新账号")
                        else if (isForgot) "返回登录"
                        else if (isRegister) "已有账号？登录"
                        else "注册新账号"
                    )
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
                    onClick = {
                        settings.guest = true
                        onGuestMode()
                    },
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    enabled = !loading,
                    shape = RoundedCornerShape(12.dp),
                ) { Text("游客体验") }
                // 站内阅读《用户协议》/《隐私政策》
                policyWeb?.let { (title, url) ->
                    PolicyWebDialog(title, url, { policyWeb = null })
                }
            }
        }

    }
}
