/*
 * Converts the shared integer percent into a fraction from 0 to 1; for example, 45 gives 0.45.
 */
package com.dorberix.ui.screens

import androidx.compose.runtime.MutableIntState

/** 下载进度条当前帧的进度值（0~1）。*/
internal class UpdateProgressFraction(
    private val progress: MutableIntState,
) : () -> Float {
    override fun invoke(): Float = progress.intValue / 100f
}
