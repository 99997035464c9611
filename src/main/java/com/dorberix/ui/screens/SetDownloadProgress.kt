/*
 * Adapts a MutableIntState to the (Int) -> Unit progress callback. Each call overwrites the state
 * with the latest value.
 */
package com.dorberix.ui.screens

import androidx.compose.runtime.MutableIntState

/** 下载进度回调：把进度写入 progressState，供弹窗里进度条显示。 */
class SetDownloadProgress(
    private val progressState: MutableIntState,
) : (Int) -> Unit {
    override fun invoke(p: Int) {
        progressState.intValue = p
    }
}
