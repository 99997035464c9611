/*
 * Draws the VIP membership page in Compose. It reads the VIP, guest and login flags from
 * SettingsManager and shows a status card, a fixed free-versus-VIP comparison table, a contact
 * card, and, for logged-in users only, a redeem-code card and a paid-plan picker. Each of those
 * two actions sets its own loading flag and clears its message, calls into QuizViewModel, and
 * waits for the view-model callback to clear the flag and set a message. The color of that message
 * comes from its text. A separate Huawei IAP result handler parses the returned Intent and sends
 * the purchase to the view model for server verification, keyed by a pending package held in
 * composition state.
 */
package com.dorberix.ui.screens

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.dorberix.QuizViewModel
import com.dorberix.R
import com.dorberix.SettingsManager
import com.dorberix.pay.HuaweiIapFactory

/**
 * VIP 会员页
 * - 当前订阅状态与到期时间
 * - VIP 与免费版区别说明
 * - 兑换码入口
 * - 支付宝开通 / 续费
 * - 联系我们
 */
@Composable
fun VipScreen(
    navController: NavController,
    settings: SettingsManager,
    vm: QuizViewModel,
    // 未登录 / 游客状态下，点「登录 / 注册」按钮时的回调
    onGoLogin: () -> Unit = {},
) {
    // 订阅 VIP 状态变化，确保页面在 isVip 更新后立刻重组
    val vipTickState = vm.vipTick.collectAsState()
    // The value is thrown away. The read alone subscribes this composable to vipTick, so each new
    // tick recomposes the screen and the settings values below are read again.
    vipTickState.value  // 触发读取，使 Compose 订阅该 StateFlow

    // These settings values are plain snapshots taken on each recomposition, so they only change
    // on screen when something, such as the vipTick read above, causes a recomposition.
    val isVip = settings.isVip
    val expireText = settings.vipExpires
    val isGuest = settings.isGuest
    // A guest counts as not logged in even when settings.isLoggedIn is true. Guests therefore get
    // the login button and never see the redeem or payment cards.
    val isLoggedIn = settings.isLoggedIn && !isGuest

    // 兑换码输入框状态
    val redeemInput = remember { mutableStateOf("") }
    // While true, the redeem button is disabled and shows a spinner, so a second tap cannot start
    // a parallel redeem request.
    val redeemLoading = remember { mutableStateOf(false) }
    // null hides the message line. It is reset to null at the start of each attempt so that an old
    // result does not stay visible during a new request.
    val redeemMessage = remember { mutableStateOf<String?>(null) }

    // 支付宝支付
    val paymentLoading = remember { mutableStateOf(false) }
    // The payment flow mirrors the redeem flow: this flag disables every plan button at once, and
    // the message is whatever text the view-model callback returns.
    val paymentMessage = remember { mutableStateOf<String?>(null) }

    // 华为 IAP 支付
    val huaweiPayLoading = remember { mutableStateOf(false) }
    // Loading flag and message for the Huawei IAP path. The result handler below writes both of
    // them.
    val huaweiPayMessage = remember { mutableStateOf<String?>(null) }
    // 当前正在进行的华为 IAP 套餐
    val huaweiPendingPackage = remember { mutableStateOf<String?>(null) }

    // Used for the Activity casts passed to the payment calls and for the clipboard service in the
    // contact card.
    val context = LocalContext.current
    // 华为支付结果统一回调
    val handleHuaweiPayResult: (Activity, Int, Intent?) -> Unit = { activity, resultCode, data ->
        val pkg = huaweiPendingPackage.value
        if (pkg == null) {
            // With no pending package, the result cannot be tied to a plan. The handler only
            // clears the loading flag and shows no message.
            huaweiPayLoading.value = false
        } else when (resultCode) {
            // Cancellation is checked before parsing, so a cancelled payment never reaches
            // parseResult or server verification.
            Activity.RESULT_CANCELED -> {
                huaweiPayLoading.value = false
                huaweiPayMessage.value = "已取消支付"
            }
            else -> {
            // 用 helper 解析华为返回的 Intent，返回 null 表示失败
            val (purchase, parseErr) = HuaweiIapFactory.iap().parseResult(activity, data)
            // parseResult returns a pair. A null purchase is treated as failure, and the second
            // element, the reason, is only logged, not shown to the user.
            if (purchase == null) {
                Log.w("HuaweiIap", "支付结果解析失败: $parseErr")
                huaweiPayLoading.value = false
                // The same user-facing text is shown for every parse failure, whatever the logged
                // reason was.
                huaweiPayMessage.value = "支付结果获取失败，请稍后重试。若已扣款未到账，下次进入本页会自动补发，仍未到账请联系客服 support@service.example"
            } else {
                // 提交服务端验证
                vm.verifyHuaweiPurchase(activity, purchase.purchaseData, purchase.dataSignature, pkg) { success, err ->
                    huaweiPayLoading.value = false
                    // The loading flag is cleared only inside the verification callback, so it
                    // stays set until the server answers. On failure the error text err is
                    // embedded in the message.
                    huaweiPayMessage.value = if (success) "支付已验单，VIP 已到账（如页面未刷新请稍候）"
                    else "验单失败：$err，请联系客服 support@service.example"
                    }
                }
            }
        }
    }

    // Both launchers feed the same handler. This one takes IntentSender-based starts and the next
    // takes plain Intent starts, and each passes the hosting Activity, the result code and the
    // returned data.
    val huaweiBuyLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { res ->
        handleHuaweiPayResult(context as Activity, res.resultCode, res.data)
    }
    // 华为支付 Intent 的结果走标准 StartActivityForResult
    val huaweiIapLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        handleHuaweiPayResult(context as Activity, res.resultCode, res.data)
    }

    // 页面进入时主动拉一次云端 VIP 状态
    LaunchedEffect(Unit) {
        // Keyed on Unit, so it runs once when the screen enters composition. It uses the
        // isLoggedIn value from that first composition, so logging in while on this page does not
        // run it again.
        if (isLoggedIn) vm.refreshVipFromCloud()
    }

    // The title bar sits outside the scrolling column, so it stays fixed while the content below
    // scrolls.
    Column(
        modifier = Modifier.fillMaxSize().screenTopInset(),
        horizontalAlignment = Alignment.Start
    ) {
        // ── 顶部标题栏 ──
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 4.dp, top = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Back pops the navigation stack rather than navigating to a specific route.
            TextButton(onClick = { navController.popBackStack() }) { Text("←") }
            // The two equal-weight spacers center the title. The fixed 64dp spacer on the right
            // roughly balances the width of the back button on the left.
            Spacer(Modifier.weight(1f))
            Text("VIP 会员", fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            Spacer(Modifier.width(64.dp))
        }

        // Only this inner column scrolls. Horizontal padding is applied before verticalScroll, so
        // the margins stay fixed while the content moves.
        Column(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 0.dp).verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.Start) {
            Spacer(Modifier.height(8.dp))

            // ── 钻石渐变会员状态卡 ──
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFF3B2F00))
            ) {
                // The background comes before the padding in the modifier chain, so the gradient
                // covers the padded area and overrides the card's flat container color.
                Column(
                    modifier = Modifier.fillMaxWidth()
                        .background(
                            Brush.verticalGradient(
                                listOf(Color(0xFF4A3A05), Color(0xFF6B5206))
                            )
                        )
                        .padding(horizontal = 0.dp, vertical = 20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Decorative only. A null contentDescription makes accessibility services skip
                    // it.
                    Image(
                        painter = painterResource(R.drawable.vip_gem),
                        contentDescription = null,
                        modifier = Modifier.size(52.dp)
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        if (isVip) "VIP 会员" else "未开通 VIP",
                        color = Color(0xFFF7D774),
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(Modifier.height(4.dp))
                    // Three cases apply. A VIP sees expiry text from vipStatusText, which keeps
                    // the first 10 characters of expireText (for example, the date part of a
                    // yyyy-MM-dd date-time string) or shows long-term validity when the value is
                    // null or blank. A logged-in non-VIP sees the upgrade line. Guests and
                    // logged-out users see the trial offer.
                    Text(
                        if (isVip) vipStatusText(expireText)
                        else if (isLoggedIn) "开通 VIP，解锁全部进阶能力"
                        else "登录 / 注册即送 5 天 VIP 体验",
                        color = Color(0xFFF5E6B8),
                        fontSize = 13.sp
                    )
                }
            }

            Spacer(Modifier.height(16.dp))

            // ── VIP 与免费版功能对比 ──
            VipCompareCard()

            // ── 兑换码兑换 ──
            if (isLoggedIn) {
                // The redeem card exists only for logged-in, non-guest users. Its state is still
                // remembered when the card is hidden.
                Spacer(Modifier.height(16.dp))
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
                ) {
                    Column(modifier = Modifier.padding(16.dp), horizontalAlignment = Alignment.Start) {
                        Text("兑换码开通 / 续费", fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(6.dp))
                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // weight(1f) lets the field take all the row width that the button
                            // does not need.
                            OutlinedTextField(
                                value = redeemInput.value,
                                onValueChange = { redeemInput.value = it },
                                modifier = Modifier.weight(1f),
                                textStyle = LocalTextStyle.current.copy(fontSize = 14.sp),
                                shape = RoundedCornerShape(8.dp),
                                singleLine = true,
                                placeholder = { Text("输入兑换码", fontSize = 13.sp) }
                            )
                            Spacer(Modifier.width(8.dp))
                            // The raw input is sent unchanged. There is no trimming or empty check
                            // here, so an empty code still goes to vm.redeemVip.
                            Button(
                                onClick = {
                                    redeemLoading.value = true
                                    redeemMessage.value = null
                                    vm.redeemVip(redeemInput.value) { ok, msg ->
                                        redeemLoading.value = false
                                        // On success the view model's message is shown as it is.
                                        // On failure it gets a prefix without the success word, so
                                        // it shows red unless msg itself contains that word.
                                        redeemMessage.value = if (ok) msg else "兑换失败：$msg"
                                    }
                                },
                                enabled = !redeemLoading.value,
                                shape = RoundedCornerShape(8.dp)
                            ) {
                                // The spinner replaces the button label while loading. The button
                                // width can change as a result.
                                if (redeemLoading.value)
                                    CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                                else Text("兑换", fontSize = 14.sp)
                            }
                        }
                        redeemMessage.value?.let { msg ->
                            Spacer(Modifier.height(6.dp))
                            // msgColor shows green when the message contains the success word
                            // anywhere, and red otherwise. A message with that word shows green,
                            // while a failure or cancel text without it shows red.
                            Text(msg,
                                color = msgColor(msg),
                                fontSize = 12.sp)
                        }
                        Spacer(Modifier.height(4.dp))
                        // Static hint. It does not change with the VIP state.
                        Text("输入兑换码，自动开通或延长 VIP", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                    }
                }
            }

            // ── 支付宝开通 / 续费 ──
            if (isLoggedIn) {
                // The payment card appears under the same login condition as the redeem card. Both
                // hide for guests.
                Spacer(Modifier.height(16.dp))
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
                ) {
                    Column(modifier = Modifier.padding(16.dp), horizontalAlignment = Alignment.Start) {
                        // Only the title text switches between open and renew. The plans and the
                        // call stay the same.
                        Text(
                            if (isVip) "续费 VIP（支付宝）" else "开通 VIP（支付宝）",
                            fontSize = 14.sp, fontWeight = FontWeight.Bold
                        )
                        Spacer(Modifier.height(2.dp))
                        Text("选择套餐，支付宝付款后自动开通/延长 VIP", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                        Spacer(Modifier.height(8.dp))
                        // Only the first element, the plan id, is passed to startAlipayPay. The
                        // label and price are display text only, so the amount charged does not
                        // come from these strings.
                        val alipayPlans = listOf(
                            Triple("month", "月卡", "¥10"),
                            Triple("halfyear", "半年卡", "¥48"),
                            Triple("year", "年卡", "¥88"),
                            Triple("lifetime", "终身卡", "¥158")
                        )
                        // 每行 2 个按钮
                        alipayPlans.chunked(2).forEach { row ->
                            Row(
                                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                // chunked(2) gives rows of at most two plans, so the four plans
                                // form two rows. weight(1f) splits each row evenly, and a lone
                                // plan on a final row would take the full width.
                                row.forEach { (plan, label, price) ->
                                    OutlinedButton(
                                        onClick = {
                                            paymentLoading.value = true
                                            paymentMessage.value = null
                                            vm.startAlipayPay(context as Activity, plan) { ok, msg ->
                                                paymentLoading.value = false
                                                // The message is shown whether ok is true or false.
                                                // Its color is decided only by its text through
                                                // msgColor.
                                                paymentMessage.value = msg
                                            }
                                        },
                                        modifier = Modifier.weight(1f),
                                        enabled = !paymentLoading.value,
                                        shape = RoundedCornerShape(10.dp)
                                    ) {
                                        // Each button stacks the plan label above its display
                                        // price. Tapping it sends only the plan id.
                                        Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.padding(vertical = 4.dp)) {
                                            Text(label, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                            Text(price, fontSize = 13.sp, color = Color(0xFF4CAF50), fontWeight = FontWeight.Bold)
                                        }
                                    }
                                }
                            }
                        }
                        // Shown below all plan buttons. A new tap clears it before the next call.
                        paymentMessage.value?.let { msg ->
                            Spacer(Modifier.height(6.dp))
                            Text(msg,
                                color = msgColor(msg),
                                fontSize = 12.sp)
                        }
                        Spacer(Modifier.height(4.dp))
                        // Static footnote shown under the plan buttons.
                        Text("支付走支付宝安全通道，App 内不保存任何支付信息", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                    }
                }
            }

            // ── 联系我们：客服 QQ / 邮箱方式 ──
            Spacer(Modifier.height(16.dp))
            // The contact card is shown in every login state.
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
            ) {
                Column(modifier = Modifier.padding(16.dp), horizontalAlignment = Alignment.Start) {
                    Text("联系我们", fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(4.dp))
                    // The displayed contact values are repeated as literals in the copy buttons
                    // below, so a change must be made in both places.
                    Text("客服QQ：10000001", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                    Text("客服邮箱：support@service.example", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                    Text("支付未到账、兑换失败等问题，添加后可直接咨询", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                    Spacer(Modifier.height(6.dp))
                    // Each button puts a plain-text clip on the system clipboard. No confirmation
                    // is shown here.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // 复制客服 QQ
                        OutlinedButton(
                            onClick = {
                                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                clipboard.setPrimaryClip(ClipData.newPlainText("QQ", "10000001"))
                            },
                            shape = RoundedCornerShape(10.dp)
                        ) { Text("复制QQ") }
                        // 复制客服邮箱
                        OutlinedButton(
                            onClick = {
                                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                clipboard.setPrimaryClip(ClipData.newPlainText("email", "support@service.example"))
                            },
                            shape = RoundedCornerShape(10.dp)
                        ) { Text("复制邮箱") }
                    }
                }
            }

            // ── 未登录：登录 / 注册 入口 ──
            if (!isLoggedIn) {
                // Shown when not logged in, which includes guests. onGoLogin defaults to a no-op,
                // so the button does nothing unless a callback is passed.
                Spacer(Modifier.height(16.dp))
                Button(
                    onClick = onGoLogin,
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    shape = RoundedCornerShape(12.dp)
                ) {
                    // Guests see the trial-bonus label. Users who are not logged in and not guests
                    // see the plain login-to-open label.
                    Text(
                        if (isGuest) "登录 / 注册（送 5 天 VIP）" else "登录后开通 VIP",
                        fontSize = 16.sp
                    )
                }
            }

            // Bottom spacing so the last card is not flush with the scroll end.
            Spacer(Modifier.height(24.dp))
        }
    } // outer Column
}

/** 会员卡副标题：有到期日时显示到期日，否则为长期有效 */
private fun vipStatusText(expires: String?): String =
    if (expires.isNullOrBlank()) "VIP 长期有效" else "有效期至 ${expires.take(10)}"

/** 提示文字颜色：含「成功」为绿色，其余（失败、取消等）为红色 */
private fun msgColor(msg: String): Color = if ("成功" in msg) Color(0xFF16A34A) else Color(0xFFDC2626)

/** VIP 与免费版功能对比表 */
@Composable
private fun VipCompareCard() {
    // (功能, 免费版, VIP)   "✓" 绿色 / "—" 灰色
    val rows = listOf(
        Triple("训练模式（口诀模块）", "✓", "✓"),
        Triple("测试模式（乘/除/混合）", "✓", "✓"),
        Triple("闯关模式（每日限时）", "固定 10 分钟/日", "可自定义 + 关闭限时"),
        Triple("每日 App 可用时长", "固定 30 分钟/日", "可自定义 + 关闭限时"),
        Triple("管控验证（防误操作）", "✓", "✓"),
        Triple("错题回顾", "最近 30 条", "全量"),
        Triple("熟练度数据分析（五级：精通/熟练/一般/生疏/初识）", "—", "✓"),
        Triple("多端云同步（App ↔ 网页）", "—", "✓"),
        Triple("Web 网页版使用", "—", "✓"),
        Triple("成员档案（独立学习数据）", "1 个", "最多 3 个"),
        Triple("每日学习报告", "—", "✓"),
    )

    // A stateless table. The rows list is rebuilt on each composition and does not depend on the
    // VIP state, so every user sees the same comparison.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
    ) {
        Column(modifier = Modifier.padding(16.dp), horizontalAlignment = Alignment.Start) {
            Text("免费版 vs VIP", fontSize = 15.sp, fontWeight = FontWeight.Bold)
            // The header and the rows below use the same 1.7:1:1 weights, which keeps the columns
            // aligned.
            Spacer(Modifier.height(10.dp))

            // 表头
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // With weights 1.7, 1 and 1 out of 3.7, the feature column gets about 46% of the
                // width and each value column about 27%.
                Text("功能", modifier = Modifier.weight(1.7f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Text("免费版", modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp, fontWeight = FontWeight.Bold,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center)
                // The VIP header uses the same amber as the non-checkmark VIP cells, tying the
                // column together visually.
                Text("VIP", modifier = Modifier.weight(1f),
                    color = Color(0xFFB45309), fontSize = 12.sp, fontWeight = FontWeight.Bold,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center)
            }
            Spacer(Modifier.height(6.dp))

            // A divider is drawn above every row, including the first, so it also separates the
            // header from the data.
            rows.forEach { (feature, free, vip) ->
                HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant)
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 7.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(feature, modifier = Modifier.weight(1.7f), fontSize = 12.sp)
                    // In the free column, a checkmark is bold green, a dash is light gray, and any
                    // other text is normal weight in the theme's muted color.
                    Text(
                        free, modifier = Modifier.weight(1f), fontSize = 12.sp,
                        fontWeight = if (free == "✓") FontWeight.Bold else FontWeight.Normal,
                        color = when (free) {
                            "✓" -> Color(0xFF16A34A)
                            "—" -> Color(0xFFCBD5E1)
                            else -> MaterialTheme.colorScheme.onSurfaceVariant
                        },
                        textAlign = androidx.compose.ui.text.style.TextAlign.Center
                    )
                    // The VIP column is always bold. A checkmark is green and anything else is
                    // amber, and there is no dash case here, so a dash would also show amber.
                    Text(
                        vip, modifier = Modifier.weight(1f), fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        color = when (vip) {
                            "✓" -> Color(0xFF16A34A)
                            else -> Color(0xFFB45309)
                        },
                        textAlign = androidx.compose.ui.text.style.TextAlign.Center
                    )
                }
            }

            Spacer(Modifier.height(8.dp))
            // Footnote below the table. Line breaks are embedded with \n, and lineHeight spaces
            // the bullet lines.
            Text(
                "免费版可正常练习（训练/测试/闯关），每日时长固定；VIP 解锁时长自定义与关闭限时、云端同步与进阶分析。\n" +
                "· 错题本导出：仅 Web 网页版可用\n" +
                "· 学习报告微信推送服务：仅微信小程序可用（开发中）",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp, lineHeight = 17.sp
            )
        }
    }
}
