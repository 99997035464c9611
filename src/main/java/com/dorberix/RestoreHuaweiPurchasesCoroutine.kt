/*
 * Reads pending purchases off the main thread and sends each one to the server for verification.
 * When verification returns a token, the purchase is consumed with it. At the end, the VIP state
 * is updated if anything succeeded, and the caller is told the count.
 */
package com.dorberix

import android.app.Activity

import com.dorberix.pay.HuaweiIapFactory

import org.json.JSONObject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 补发：读取待处理的华为购买结果，逐个走 huaweiPurchaseVerify，最后回报成功数量与最后一次校验错误 */
suspend fun restoreHuaweiPurchasesCoroutine(
    model: QuizViewModel,
    activity: Activity,
    onDone: (applied: Int) -> Unit,
    onVerifyError: (String) -> Unit
) {
    val list = withContext(Dispatchers.IO) {
        queryPendingHuaweiPurchases(activity)
    }
    if (list.isEmpty()) { onDone(0); return }
    val api = model.apiClient
    // The token is set before the loop so every verify call uses the current settings token.
    api.authToken = model.settings.authToken
    var lastErr: String? = null
    var applied = 0
    for (r in list) {
        // Malformed JSON or a missing productId gives "", and that entry is skipped silently; it
        // counts neither as applied nor as an error.
        val pid = try {
            JSONObject(r.purchaseData).optString("productId", "")
        } catch (_: Exception) {
            ""
        }
        if (pid.isEmpty()) continue
        // The result's first element is the token on success; otherwise its second element is the
        // error text.
        val gp = api.huaweiPurchaseVerify(r.purchaseData, r.dataSignature, pid)
        val token = gp.first
        if (token != null) {
            withContext(Dispatchers.IO) {
                consumeHuaweiPurchase(activity, token)
            }
            applied++
        } else {
            // Only the most recent error survives, and a later success does not clear it.
            lastErr = gp.second
        }
    }
    // The local VIP flag is set before the cloud refresh.
    if (applied > 0) { model.settings.isVip = true; model.refreshVipFromCloud() }
    // Both callbacks can fire. The error comes first, then onDone, even when some purchases were
    // applied.
    if (lastErr != null) onVerifyError(lastErr)
    onDone(applied)
}
