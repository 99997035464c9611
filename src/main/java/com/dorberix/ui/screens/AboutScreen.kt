/*
 * Builds the About screen as a fixed top bar over a scrolling column of cards: app info, an update
 * check, terms/privacy/homepage rows, support contact buttons and a tappable filing number.
 * AboutScreen owns remembered MutableState holders and passes the holders themselves, not their
 * current values, to the click handler factories. Recomposition then reacts to what they hold: a
 * status line, an update dialog while a pending version is set, or a policy dialog while a
 * title/url pair is set. The support helpers launch an external app by intent and, if
 * startActivity throws, copy the contact to the clipboard and show a toast.
 */
package com.dorberix.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import androidx.navigation.NavController
import com.dorberix.R
import com.dorberix.update.ChannelUpdater
import com.dorberix.update.ChannelUpdaterFactory
import com.dorberix.update.RemoteVersion

/**
 * Internal, so it is visible to the rest of the module; nothing in this file reads it directly.
 */
internal const val BEIAN_URL = "https://beian.miit.gov.cn/"

/** 官网地址。 */
internal const val SITE_URL = "https://www.app-site.example/"
/**
 * Shown as the underlined text of the tappable filing line in the last card.
 */
private const val BEIAN_APP = "蜀ICP备2026046215号-2A"

/**
 * 「关于」页：应用信息、版本更新、用户协议/隐私政策、官网、联系客服、备案信息。
 */
@Composable
fun AboutScreen(navController: NavController) {
    // The Context is handed to the click factories and to the dialog, which need it to start
    // activities or show toasts.
    val context = LocalContext.current
    // remember keeps one updater instance across recompositions, so the channel label and the
    // update check use the same object.
    val updater = remember { ChannelUpdaterFactory.get() }
    val scope = rememberCoroutineScope()
    // Each state is kept as a MutableState holder because the holder itself is passed to the click
    // factories, giving them writable state; the `by` delegates below only give this composable
    // convenient reads.
    val checkingState = remember { mutableStateOf(false) }
    val checking by checkingState
    val statusTextState = remember { mutableStateOf<String?>(null) }
    val statusText by statusTextState
    val statusIsErrorState = remember { mutableStateOf(false) }
    val statusIsError by statusIsErrorState
    val pendingUpdateState = remember { mutableStateOf<RemoteVersion?>(null) }
    // A var delegate, so the dialog's onDismiss can clear it to null, which removes the dialog on
    // the next recomposition.
    var pendingUpdate by pendingUpdateState
    val openPolicyState = remember { mutableStateOf<Pair<String, String>?>(null) } // title,url
    // Holds (title, url); it is destructured when the policy dialog is built, and setting it back
    // to null closes that dialog.
    var openPolicy by openPolicyState

    // Only the inner column scrolls, so the top bar with the back button stays in place while the
    // cards move.
    Column(Modifier.fillMaxSize().screenTopInset()) {
        // 顶部栏：返回 + 标题
        Row(
            Modifier.fillMaxWidth().padding(start = 4.dp, top = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            TextButton(onClick = { navController.popBackStack() }) { Text("←") }
            Spacer(Modifier.weight(1f))
            Text("关于", fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            Spacer(Modifier.width(64.dp)) // 与返回按钮等宽，使标题居中
        }

        Column(
            Modifier.fillMaxSize().padding(horizontal = 16.dp)
                .verticalScroll(rememberScrollState())
        ) {
            Spacer(Modifier.height(8.dp))

            // 应用信息卡
            Card(
                Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
            ) {
                Column(
                    Modifier.fillMaxWidth().padding(vertical = 20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Image(
                        painterResource(R.mipmap.ic_launcher),
                        contentDescription = null,
                        modifier = Modifier.size(72.dp)
                    )
                    Spacer(Modifier.height(10.dp))
                    Text("秒算侠", fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(2.dp))
                    Text("版本 2.0.0（Build 88）", fontSize = 13.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // The channel label is read from the same updater that the check button uses.
                    Text("渠道：${updater.channelLabel}", fontSize = 13.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }

            Spacer(Modifier.height(14.dp))

            // 版本更新
            Card(
                Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
            ) {
                Column(Modifier.fillMaxWidth().padding(16.dp)) {
                    Text("版本更新", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(12.dp))
                    // Disabled while checkingState is true, which prevents a second check from
                    // starting; the label reads the same holder.
                    Button(
                        onClick = CheckUpdateClick(context, scope, statusIsErrorState, statusTextState,
                            checkingState, updater, pendingUpdateState),
                        modifier = Modifier.fillMaxWidth().height(46.dp),
                        enabled = !checking, shape = RoundedCornerShape(10.dp)
                    ) { CheckUpdateLabel(checkingState) }
                    // Copied into a local val because a delegated property cannot be smart cast to
                    // non-null.
                    val status = statusText
                    if (status != null) {
                        Spacer(Modifier.height(8.dp))
                        // Red when the error flag is set, otherwise green; both values come from
                        // separate holders, so text and colour can change independently.
                        Text(status, fontSize = 13.sp,
                            color = Color(if (statusIsError) 0xFFDC2626 else 0xFF16A34A))
                    }
                }
            }

            Spacer(Modifier.height(14.dp))

            // 协议 / 隐私 / 官网
            Card(
                Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
            ) {
                Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                    // Both policy rows get the policy holder; once it is non-null, the policy
                    // dialog at the end of AboutScreen is shown on top of the screen.
                    AboutRow("《用户协议》", SetTermsPolicy(openPolicyState))
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    AboutRow("《隐私政策》", SetPrivacyPolicy(openPolicyState))
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    AboutRow("官网：www.app-site.example", OpenHomepage(context))
                }
            }

            Spacer(Modifier.height(14.dp))

            // 联系客服
            Card(
                Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
            ) {
                Column(Modifier.fillMaxWidth().padding(16.dp)) {
                    Text("联系客服", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(4.dp))
                    Text("客服QQ：123456789", fontSize = 13.sp)
                    Text("客服邮箱：support@app-site.example", fontSize = 13.sp)
                    Spacer(Modifier.height(2.dp))
                    Text("添加后可直接咨询使用问题、问题反馈与售后", fontSize = 11.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Spacer(Modifier.height(10.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Each button's handler comes from a factory given the Context; the
                        // fallback helpers further down are what actually start or copy.
                        OutlinedButton(onClick = OpenSupportQq(context), shape = RoundedCornerShape(10.dp)) { Text("QQ") }
                        OutlinedButton(onClick = SendSupportEmail(context), shape = RoundedCornerShape(10.dp)) { Text("邮箱") }
                    }
                }
            }

            Spacer(Modifier.height(14.dp))

            // 备案信息（可点击跳转）
            Card(
                Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
            ) {
                Column(Modifier.fillMaxWidth().padding(16.dp)) {
                    Text("备案信息", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "APP 备案号：$BEIAN_APP",
                        fontSize = 13.sp,
                        color = MaterialTheme.colorScheme.primary,
                        textDecoration = TextDecoration.Underline,
                        modifier = Modifier.clickable(onClick = OpenBeian(context))
                    )
                }
            }

            // 版权
            Spacer(Modifier.height(18.dp))
            Text("© 2026 秒算侠", fontSize = 11.sp,
                color = MaterialTheme.colorScheme.outline,
                modifier = Modifier.fillMaxWidth())

            Spacer(Modifier.height(24.dp))
        }
    }

    // 版本更新弹窗
    pendingUpdate?.let { v ->
        UpdateAvailableDialog(
            remote = v,
            onDismiss = { pendingUpdate = null }
        )
    }

    // 协议 / 隐私政策弹窗
    openPolicy?.let { (title, url) ->
        PolicyWebDialog(title, url, { openPolicy = null })
    }
}

/**
 * Clickable is applied before padding, so the 14dp vertical padding is part of the touch target;
 * the weighted title pushes the chevron to the far end of the row.
 */
@Composable
private fun AboutRow(title: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Text("›", fontSize = 18.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** 发现新版本弹窗（复用 ChannelUpdaterFactory 的通路）。 */
@Composable
fun UpdateAvailableDialog(
    remote: RemoteVersion,
    onDismiss: () -> Unit
) {
    // The dialog keeps its own download state, so closing and reopening it starts again with no
    // progress and no message.
    val context = LocalContext.current
    val updater = remember { ChannelUpdaterFactory.get() }
    val scope = rememberCoroutineScope()
    val downloadingState = remember { mutableStateOf(false) }
    val downloading by downloadingState
    // The download percent as an int; the holder goes to UpdateProgressFraction for the bar, and
    // the value is shown as text.
    val progressState = remember { mutableIntStateOf(0) }
    val progress by progressState
    val messageState = remember { mutableStateOf<String?>(null) }
    val message by messageState
    // Recomputed on each recomposition: for example, force=false and downloading=false gives true,
    // and once downloading turns true it becomes false, so back press, an outside tap and
    // onDismissRequest are all ignored.
    val cancelable = !remote.force && !downloading

    AlertDialog(
        onDismissRequest = { if (cancelable) onDismiss() },
        title = {
            Text(
                if (remote.versionName.isNotBlank()) "发现新版本 ${remote.versionName}" else "发现新版本",
                fontWeight = FontWeight.Bold, fontSize = 18.sp
            )
        },
        text = {
            Column {
                Text("当前版本 2.0.0（Build 88）", fontSize = 13.sp)
                // The size is shown only when it is positive. Bytes are divided twice by 1024 and
                // given one decimal, so 15,728,640 becomes "15.0". The format uses the default
                // locale, so the decimal separator may differ.
                if (remote.size > 0L) {
                    Spacer(Modifier.height(2.dp))
                    Text("安装包约 ${"%.1f".format(remote.size / 1024.0 / 1024.0)} MB", fontSize = 13.sp)
                }
                if (remote.notes.isNotBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text(remote.notes, fontSize = 13.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // The progress bar and the percent text appear only while a download is running.
                if (downloading) {
                    Spacer(Modifier.height(12.dp))
                    LinearProgressIndicator(
                        progress = UpdateProgressFraction(progressState),
                        modifier = Modifier.fillMaxWidth()
                    )
                    Spacer(Modifier.height(6.dp))
                    Text("正在下载 $progress%", fontSize = 12.sp)
                }
                // The non-null assertion is needed because message is a delegated property and is
                // not smart cast by the null check.
                if (message != null) {
                    Spacer(Modifier.height(10.dp))
                    Text(message!!, fontSize = 12.sp, color = Color(0xFFDC2626))
                }
            }
        },
        confirmButton = {
            TextButton(
                enabled = !downloading,
                onClick = UpdateAvailableClick(context, updater, remote, onDismiss, scope, messageState,
                    downloadingState, progressState)
            ) { with(UpdateAvailableButtonLabel(updater, remote)) { Label() } }
        },
        dismissButton = {
            if (!remote.force) {
                // Left out entirely for forced updates and disabled during a download, so the only
                // way to leave then is the confirm path.
                TextButton(enabled = !downloading, onClick = onDismiss) { Text("稍后再说") }
            }
        },
        properties = DialogProperties(dismissOnBackPress = cancelable, dismissOnClickOutside = cancelable)
    )
}


/** 打开客服QQ资料卡。失败时复制QQ号并提示。 */
internal fun openSupportQqCard(ctx: Context) {
    // The QQ number goes into the card URI and, on failure, is reused for the clipboard and the
    // toast.
    val supportQq = "123456789"
    // runCatching catches any throwable from startActivity, such as no app handling the scheme.
    // The NEW_TASK flag allows starting from a Context that is not an Activity.
    runCatching {
        ctx.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setData(Uri.parse("mqqapi://card/show_pslcard?src_type=internal&version=1&uin=$supportQq"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }.onFailure {
        // The copy runs before the toast, so the number is already on the clipboard when the user
        // reads the message.
        copyToClipboard(ctx, "客服QQ", supportQq)
        Toast.makeText(ctx, "已复制客服QQ：$supportQq，请在QQ中添加后咨询", Toast.LENGTH_SHORT).show()
    }
}

/** 打开默认邮件应用。失败时复制邮箱并提示。 */
internal fun sendSupportEmail(ctx: Context) {
    val supportEmail = "support@app-site.example"
    // ACTION_SENDTO with a mailto URI limits the handlers to email apps; if none exists,
    // startActivity throws and the fallback runs.
    runCatching {
        ctx.startActivity(
            Intent(Intent.ACTION_SENDTO)
                .setData(Uri.parse("mailto:$supportEmail"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }.onFailure {
        copyToClipboard(ctx, "客服邮箱", supportEmail)
        // A long toast is used here, giving the user more time to read the address that was
        // copied.
        Toast.makeText(ctx, "本机无邮件应用，已复制客服邮箱：$supportEmail", Toast.LENGTH_LONG).show()
    }
}

/**
 * Any failure, including a failed cast of the system service, is swallowed, so the caller's toast
 * is shown whatever the outcome.
 */
private fun copyToClipboard(ctx: Context, label: String, text: String) {
    runCatching {
        val manager = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        manager.setPrimaryClip(ClipData.newPlainText(label, text))
    }
}
