/*
 * Requests a purchase launch for packageKey from the factory's IAP instance. It passes a callback
 * that copies any failure code and message into the caller's two Ref holders. The caller reads
 * them after this returns; startHuaweiIapPayment does so when the result is null.
 */
package com.dorberix

import android.app.Activity

import com.dorberix.pay.HuaweiIapFactory
import com.dorberix.pay.HuaweiIapLaunch

import kotlin.jvm.internal.Ref

/** 创建华为内购购买 Intent（suspend 版本） */
suspend fun createHuaweiPurchaseIntent(
    activity: Activity,
    packageKey: String,
    createFailCode: Ref.ObjectRef<Int?>,
    createFailMsg: Ref.ObjectRef<String?>
): HuaweiIapLaunch? {
    return HuaweiIapFactory.iap().createPurchaseIntent(
        activity, packageKey,
        CreatePurchaseFailureCallback(createFailCode, createFailMsg)
    )
}
