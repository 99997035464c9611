/*
 * Click handler that opens BEIAN_URL through openBrowser with the held Context.
 */
package com.dorberix.ui.screens

import android.content.Context
import com.dorberix.update.openBrowser

/** 点击备案号：在浏览器打开工信部备案查询页面。 */
class OpenBeian(
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() {
        openBrowser(ctx, BEIAN_URL)
    }
}
