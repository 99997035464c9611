/*
 * Contract for Huawei in-app purchase: check readiness, recover unconsumed purchases, build a
 * purchase launch, parse the returned Intent into a purchase or message, then consume by token.
 */
package com.dorberix.pay

import android.app.Activity
import android.content.Intent
import kotlin.Pair

interface HuaweiIapManager {
    suspend fun checkEnv(activity: Activity): HuaweiIapEnv
    suspend fun queryUnconsumedPurchases(activity: Activity): List<HuaweiPurchaseResult>
    suspend fun createPurchaseIntent(activity: Activity, productId: String, onFail: ((Int?, String?) -> Unit)? = null): HuaweiIapLaunch?
    fun parseResult(activity: Activity, data: Intent?): Pair<HuaweiPurchaseResult?, String?>
    suspend fun consume(activity: Activity, purchaseToken: String): Boolean
}
