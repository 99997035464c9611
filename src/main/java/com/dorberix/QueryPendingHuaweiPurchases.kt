package com.dorberix

import android.app.Activity
import com.dorberix.pay.HuaweiIapFactory
import com.dorberix.pay.HuaweiPurchaseResult

/** 华为：查询未消耗的购买。 */
internal suspend fun queryPendingHuaweiPurchases(activity: Activity): List<HuaweiPurchaseResult> =
    HuaweiIapFactory.iap().queryUnconsumedPurchases(activity)
