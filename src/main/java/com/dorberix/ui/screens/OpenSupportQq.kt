/*
 * Click handler that passes the held Context to openSupportQqCard.
 */
package com.dorberix.ui.screens

import android.content.Context

/** 点击「QQ」：打开客服 QQ 资料卡。 */
class OpenSupportQq(
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() {
        openSupportQqCard(ctx)
    }
}
