// Stand-in for the Alipay SDK's PayTask (billing is not rebuilt here): only the members this app
// calls. Every payment answers unpaid ("6001", cancelled by the user); nothing is charged.
package com.alipay.sdk.app

import android.app.Activity

class PayTask(private val activity: Activity) {
    /**
     * Ignores orderInfo and showLoading and opens no payment page, unlike the Alipay SDK, which
     * hands the order to Alipay.
     */
    fun payV2(orderInfo: String, showLoading: Boolean): Map<String, String> =
        mapOf("resultStatus" to "6001", "memo" to "支付未完成", "result" to "")
}
