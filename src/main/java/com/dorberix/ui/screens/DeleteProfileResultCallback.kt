/*
 * Toasts failed deletes, with fixed text if msg is null; success does nothing.
 */
package com.dorberix.ui.screens

import android.content.Context

internal class DeleteProfileResultCallback(
    private val context: Context
) : (Boolean, String?) -> Unit {
    override fun invoke(success: Boolean, msg: String?) {
        if (!success) showToast(context, msg ?: "删除失败")
    }
}
