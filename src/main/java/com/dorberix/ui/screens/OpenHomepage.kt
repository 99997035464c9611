package com.dorberix.ui.screens

import android.content.Context
import com.dorberix.update.openBrowser

/** 点击官网：用浏览器打开官网。 */
class OpenHomepage(
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() {
        // Passes the homepage URL shown on the About page to openBrowser with this handler's Context.
        openBrowser(ctx, SITE_URL)
    }
}
