package com.dorberix.pay

import android.app.Activity
import android.content.Intent
import kotlin.Pair

internal class HuaweiIapManagerImpl : HuaweiIapManager {
    override suspend fun checkEnv(activity: Activity): HuaweiIapEnv {
        // Reports not ready, with no status code and only the fixed unsupported message.
        return HuaweiIapEnv(false, message = "官网版不支持华为支付")
    }

    override suspend fun queryUnconsumedPurchases(activity: Activity): List<HuaweiPurchaseResult> = emptyList()

    /**
     * Always returns null and never invokes onFail, so callers get no failure callback.
     */
    override suspend fun createPurchaseIntent(activity: Activity, productId: String, onFail: ((Int?, String?) -> Unit)?): HuaweiIapLaunch? {
        return null
    }

    override fun parseResult(activity: Activity, data: Intent?): Pair<HuaweiPurchaseResult?, String?> {
        return Pair(null, "官网版不支持华为支付")
    }

    override suspend fun consume(activity: Activity, purchaseToken: String): Boolean {
        return false
    }
}
