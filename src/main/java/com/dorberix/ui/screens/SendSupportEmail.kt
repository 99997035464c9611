/*
 * Click handler that passes the held Context to sendSupportEmail.
 */
package com.dorberix.ui.screens

import android.content.Context

/** 点击「邮箱」：发送客服邮件。 */
class SendSupportEmail(
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() {
        sendSupportEmail(ctx)
    }
}
