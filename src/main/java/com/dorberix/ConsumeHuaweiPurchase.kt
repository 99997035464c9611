/*
 * Consumes a Huawei purchase by its token through the shared in-app payment manager and returns
 * the result.
 */
package com.dorberix

import android.app.Activity
import com.dorberix.pay.HuaweiIapFactory

/** 按购买凭证消耗一笔华为购买，返回是否成功。 */
suspend fun consumeHuaweiPurchase(activity: Activity, purchaseToken: String): Boolean {
    val manager = HuaweiIapFactory.iap()
    return manager.consume(activity, purchaseToken)
}
