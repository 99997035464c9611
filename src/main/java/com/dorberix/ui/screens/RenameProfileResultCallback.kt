/*
 * Shows a toast only on failure, using fixed text when msg is null.
 */
package com.dorberix.ui.screens

import android.content.Context

/** 改名回调：失败时提示原因 */
internal class RenameProfileResultCallback(
    private val context: Context
) : (Boolean, String?) -> Unit {
    override fun invoke(success: Boolean, msg: String?) {
        if (!success) showToast(context, msg ?: "改名失败")
    }
}
