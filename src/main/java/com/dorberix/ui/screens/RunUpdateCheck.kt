/*
 * Performs one update check and writes its result into the shared Compose states. It is launched
 * by CheckUpdateClick, which has already set checking to true and cleared the status.
 */
package com.dorberix.ui.screens

import android.app.Activity
import androidx.compose.runtime.MutableState
import com.dorberix.update.ChannelUpdater
import com.dorberix.update.RemoteVersion
import com.dorberix.update.UpdateCheckResult
import com.dorberix.update.VersionApi

/**
 * 检测更新：通过 VersionApi 获取远端版本，并更新 remote/statusText/statusIsError/checking 供 UI 展示；
 * 已是最新或检测失败时，若渠道使用应用市场组件，再交给它检测。
 */
suspend fun runUpdateCheck(
    updater: ChannelUpdater,
    activity: Activity,
    statusText: MutableState<String?>,
    remote: MutableState<RemoteVersion?>,
    statusIsError: MutableState<Boolean>,
    checking: MutableState<Boolean>,
) {
    // Kotlin when（类似 switch）：对版本检测结果，用 is 做类型判断，按有新版本/已最新/失败分支处理并更新 UI。
    when (val r = VersionApi.fetch()) {
        is UpdateCheckResult.Available -> {
            // statusIsError is not changed here, so it keeps the false value that CheckUpdateClick
            // set.
            statusText.value = "发现新版本 ${r.remote.versionName}"
            remote.value = r.remote
        }
        is UpdateCheckResult.UpToDate -> {
            statusText.value = "已是最新版本（2.0.0）"
            // For up-to-date and failed results, channels that use a store component get a second
            // check through it.
            if (updater.usesStoreComponent) {
                updater.checkViaStoreComponent(activity)
            }
        }
        is UpdateCheckResult.Failed -> {
            statusIsError.value = true
            statusText.value = r.message
            if (updater.usesStoreComponent) {
                updater.checkViaStoreComponent(activity)
            }
        }
    }
    // checking is reset after every branch, Failed included, so the button goes back to its idle
    // label.
    checking.value = false
}
