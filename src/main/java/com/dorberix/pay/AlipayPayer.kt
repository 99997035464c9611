/*
 * Contract for starting an Alipay payment from an order string, returning a result map or null.
 */
package com.dorberix.pay

import android.app.Activity

interface AlipayPayer {
    fun start(activity: Activity, orderString: String): Map<String, String>?
}
