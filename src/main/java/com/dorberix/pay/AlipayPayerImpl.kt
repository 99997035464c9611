/*
 * Runs an Alipay payment through the SDK's PayTask, turning any thrown exception into a null
 * result.
 */
package com.dorberix.pay

import android.app.Activity
import com.alipay.sdk.app.PayTask

internal class AlipayPayerImpl : AlipayPayer {
    override fun start(activity: Activity, orderString: String): Map<String, String>? {
        return try {
            PayTask(activity).payV2(orderString, true)
        } catch (_: Exception) {
            null
        }
    }
}
