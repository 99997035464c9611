/*
 * Update-flow helpers: find the Activity behind a Context, open a URL in a browser, and show short
 * toasts; a failed browser launch is reported with a toast.
 */
package com.dorberix.update

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.widget.Toast

/** Context → Activity：沿 ContextWrapper 链向上查找。 */
fun Context.findActivity(): Activity? {
    var ctx: Context? = this
    while (ctx != null) {
        if (ctx is Activity) return ctx
        // Any context that is neither an Activity nor a wrapper becomes null here, which ends the
        // loop.
        ctx = (ctx as? ContextWrapper)?.baseContext
    }
    return null
}

/** 用浏览器打开下载页。 */
fun openBrowser(context: Context, url: String) {
    try {
        // NEW_TASK lets this launch from a non-Activity context.
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    } catch (_: Throwable) {
        toast(context, "未找到可用的浏览器")
    }
}

fun toast(context: Context, message: String) {
    try {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    } catch (_: Throwable) {
    }
}
