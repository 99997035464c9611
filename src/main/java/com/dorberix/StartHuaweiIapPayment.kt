/*
 * Checks the IAP environment on the IO dispatcher. If it is not ready, the status code is mapped
 * to a user-facing hint and onLaunch receives a null launch. Otherwise a purchase intent is
 * created, with failures captured in two Ref holders. Every path calls onLaunch exactly once:
 * either a launch with a null message, or null with a message.
 */
package com.dorberix

import android.app.Activity
import android.util.Log

import com.dorberix.pay.HuaweiIapLaunch

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 启动华为 IAP 支付，结果或错误提示通过 onLaunch 回调 */
suspend fun startHuaweiIapPayment(
    activity: Activity,
    packageKey: String,
    onLaunch: (HuaweiIapLaunch?, String?) -> Unit
) {
    val env = withContext(Dispatchers.IO) { checkHuaweiIapEnv(activity) }
    if (!env.ready) {
        Log.w("HuaweiIap", "checkEnv 未就绪: code=${env.statusCode} msg=${env.message}")
        // Four status codes get specific hints; any other code falls back to the generic retry
        // message.
        val s = when (env.statusCode) {
            60001 -> "请先在系统设置中登录华为账号，然后再试"
            60002 -> "当前华为账号所在地区暂不支持应用内支付"
            60006 -> "请先在华为应用市场更新 HMS Core 后再试"
            60007 -> "网络连接异常，请检查网络后重试"
            else -> "暂时无法完成支付，请稍后重试。若已扣款但未到账，下次进入本页会自动补发，仍未到账请联系客服 service@support.example"
        }
        onLaunch(null, s)
        return
    }
    // Both holders start null and change only if the failure callback runs.
    val code = Ref.ObjectRef<Int?>()
    val msg = Ref.ObjectRef<String?>()
    val launch = withContext(Dispatchers.IO) { createHuaweiPurchaseIntent(activity, packageKey, code, msg) }
    if (launch == null) {
        Log.w("HuaweiIap", "createPurchaseIntent 失败: code=${code.element} msg=${msg.element} package=$packageKey")
        // Here only one code gets specific text; a null or any other code shows the generic
        // message.
        val showMsg = when (code.element) {
            60007 -> "网络连接异常，请检查网络后重试"
            else -> "暂时无法完成支付，请稍后重试。若已扣款但未到账，下次进入本页会自动补发，仍未到账请联系客服 service@support.example"
        }
        onLaunch(null, showMsg)
    } else {
        onLaunch(launch, null)
    }
}
