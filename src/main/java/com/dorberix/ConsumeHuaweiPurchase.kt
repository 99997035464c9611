package com.dorberix

import android.app.Activity
import com.dorberix.pay.HuaweiIapFactory

/** 华为：消耗指定 token 的购买。 */
internal suspend fun consumeHuaweiPurchase(activity: Activity, token: String): Boolean =
    HuaweiIapFactory.iap().consume(activity, token)
