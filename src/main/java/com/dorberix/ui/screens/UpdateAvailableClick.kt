/*
 * Handles the update button's click as a plain function object that can be passed straight to
 * onClick. It resolves an Activity from the context, then either starts an in-app download in the
 * given scope or opens the update page. The message, downloading and progress states are shared
 * with the composables that display them.
 */
package com.dorberix.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dorberix.update.ChannelUpdater
import com.dorberix.update.RemoteVersion
import com.dorberix.update.findActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 更新弹窗"立即更新"按钮 onClick 的事件处理器。
 *
 * 拿不到 Activity 时提示用户；支持应用内安装且有安装包地址时开始下载，否则打开更新页面并关闭弹窗。
 */
internal class UpdateAvailableClick(
    private val ctx: Context,
    private val updater: ChannelUpdater,
    private val remote: RemoteVersion,
    private val onDismiss: () -> Unit,
    private val scope: CoroutineScope,
    private val message: MutableState<String?>,
    private val downloading: MutableState<Boolean>,
    private val progress: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        val activity = ctx.findActivity()
        // Neither path can run without an Activity, so only an error message is set and the dialog
        // stays open.
        if (activity == null) {
            message.value = "无法获取界面上下文，请重新打开应用后再试"
            return
        }
        if (updater.supportsInAppInstall && remote.apkUrl.isNotBlank()) {
            // These states are reset before launching so the bar starts at zero and any earlier
            // error disappears.
            downloading.value = true
            progress.intValue = 0
            message.value = null
            // launch returns at once. downloadAndInstallUpdate gets the same states and onDismiss
            // to report progress and finish.
            scope.launch {
                downloadAndInstallUpdate(
                    updater = updater, activity = activity, remote = remote,
                    onDismiss = onDismiss, progress = progress, downloading = downloading,
                    message = message,
                )
            }
        } else {
            updater.openUpdatePage(activity)
            // The dialog closes right after the page opens. In the download path, closing is left
            // to downloadAndInstallUpdate.
            onDismiss()
        }
    }
}
