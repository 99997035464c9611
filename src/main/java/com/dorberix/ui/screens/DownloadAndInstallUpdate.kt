/*
 * Runs one download-and-install attempt. SetDownloadProgress passes progress into the progress
 * state, and the returned InstallOutcome decides what the dialog shows next.
 */
package com.dorberix.ui.screens

import android.app.Activity
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dorberix.update.ChannelUpdater
import com.dorberix.update.InstallOutcome
import com.dorberix.update.RemoteVersion

/**
 * 弹窗里点「下载并安装」后：后台下载新 APK，进度回调更新进度条，下载完成后由系统安装器安装。
 * 若需先开启「安装未知应用」权限，系统会跳到设置页，让用户开启后再点一次。
 */
suspend fun downloadAndInstallUpdate(
    updater: ChannelUpdater,
    activity: Activity,
    remote: RemoteVersion,
    onDismiss: () -> Unit,
    progress: MutableIntState,
    downloading: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    val outcome = updater.downloadAndInstall(activity, remote, SetDownloadProgress(progress))
    // Every branch sets downloading to false. Only a launched installer dismisses the dialog; the
    // permission and failure cases keep it open with a message so the user can try again.
    when (outcome) {
        is InstallOutcome.InstallerLaunched -> { downloading.value = false; onDismiss() }
        is InstallOutcome.NeedInstallPermission ->
            { downloading.value = false; message.value = "请先允许「秒算侠」安装应用（已打开系统授权页），授权后返回本页重新点击更新" }
        is InstallOutcome.Failed -> { downloading.value = false; message.value = outcome.message }
    }
}
