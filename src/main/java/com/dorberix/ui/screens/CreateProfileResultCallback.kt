/*
 * Handles the result of a create request, touching only the input field or a toast.
 */
package com.dorberix.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState

/** 创建回调：成功时清空输入框，失败时提示原因 */
internal class CreateProfileResultCallback(
    private val context: Context,
    private val newName: MutableState<String>
) : (Boolean, String?) -> Unit {
    override fun invoke(success: Boolean, msg: String?) {
        if (success) {
            newName.value = ""
        } else {
            // A null message falls back to fixed text.
            showToast(context, msg ?: "创建失败")
        }
    }
}
