/*
 * Handles the check-update button. It finds the hosting Activity from the Context, resets the
 * shared status states, sets checking to true, then launches runUpdateCheck in the given scope,
 * which clears checking when it finishes.
 */
package com.dorberix.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dorberix.update.ChannelUpdater
import com.dorberix.update.RemoteVersion
import com.dorberix.update.findActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 「检测更新」按钮点击：找到 Activity，显示检测中，启动协程执行 runUpdateCheck。 */
class CheckUpdateClick(
    private val ctx: Context,
    private val scope: CoroutineScope,
    private val statusIsError: MutableState<Boolean>,
    private val statusText: MutableState<String?>,
    private val checking: MutableState<Boolean>,
    private val updater: ChannelUpdater,
    private val remote: MutableState<RemoteVersion?>,
) : () -> Unit {
    override fun invoke() {
        val activity = ctx.findActivity()
        // Without an Activity no check is started, so an error is shown and checking stays false,
        // leaving the button in its idle state.
        if (activity == null) {
            statusIsError.value = true
            statusText.value = "检测失败：请重新打开应用后再试"
            return
        }
        // The old status text and error flag are cleared first so a previous result is not shown
        // while the new check runs.
        checking.value = true
        statusText.value = null
        statusIsError.value = false
        scope.launch { runUpdateCheck(updater, activity, statusText, remote, statusIsError, checking) }
    }
}
