/*
 * Forwards the environment check for the activity to the factory's IAP instance and returns its
 * result unchanged.
 */
package com.dorberix

import android.app.Activity

import com.dorberix.pay.HuaweiIapEnv
import com.dorberix.pay.HuaweiIapFactory

/** 检查华为 IAP 环境（通过 HuaweiIapFactory） */
suspend fun checkHuaweiIapEnv(activity: Activity): HuaweiIapEnv {
    return HuaweiIapFactory.iap().checkEnv(activity)
}
