/*
 * Runs startup update checks in order: consent gate, Activity lookup, app update check, then a
 * one-time version fetch. Only an Available result is published to updatePrompt; any other result
 * leaves it unchanged.
 */
package com.dorberix.ui

import com.dorberix.QuizApplication
import com.dorberix.SettingsManager
import com.dorberix.update.ChannelUpdater
import com.dorberix.update.VersionApi
import com.dorberix.update.findActivity

/** 启动自更新检查（隐私同意 → APK 升级检查 → 版本清单拉取）。 */
internal class UpdateCheckOnStart(
    private val settings: SettingsManager,
    private val actCtx: android.content.Context,
    private val app: QuizApplication,
    private val updater: ChannelUpdater,
    private val updatePrompt: androidx.compose.runtime.MutableState<com.dorberix.update.RemoteVersion?>
) : suspend (kotlinx.coroutines.CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
        // 隐私授权前不触网；启动自检只执行一次。
        if (!settings.privacyAgreed) return
        val act = actCtx.findActivity() ?: return
        app.maybeCheckAppUpdate(act)
        // Because of short-circuiting, claimSelfUpdateCheck is called only when selfCheckOnStartup
        // is true, so the claim is never requested while startup checks are off.
        if (!updater.selfCheckOnStartup || !app.claimSelfUpdateCheck()) return
        val res = VersionApi.fetch()
        if (res is com.dorberix.update.UpdateCheckResult.Available) {
            updatePrompt.value = res.remote
        }
    }
}
