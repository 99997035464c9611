/*
 * Sends Huawei purchase data, its signature and a package key for verification, authorized by the
 * stored bearer token. It returns a pair: the first slot holds the purchase token on success, and
 * the second holds an error message otherwise. At most one slot is non-null, and both are null
 * when a successful reply has no token.
 */
package com.dorberix.net

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun huaweiPurchaseVerifyTask(
    purchaseData: String, dataSignature: String,
    packageKey: String, api: ApiClient,
): Pair<String?, String?> = with(api) { try {
    val body = JSONObject().put("purchaseData", purchaseData)
        .put("dataSignature", dataSignature).put("package", packageKey).toString()
    val req = Request.Builder().url("$baseUrl/api/pay/huawei/verify")
        .header("Authorization", "Bearer $authToken")
        .post(body.toRequestBody(jsonMedia)).build()
    val resp = client.newCall(req).execute()
    // A 429 is handled before the body is read, and the response is closed instead.
    if (resp.code == 429) {
        resp.close(); return@huaweiPurchaseVerifyTask null to "操作过于频繁，请稍后再试"
    }
    val json = parseJsonObject(resp.body?.string())
    when {
        resp.code == 401 -> null to notifyAuthExpired()
        resp.code == 200 && json.optBoolean("ok") ->
            json.optString("purchase_token", "").ifEmpty { null } to null
        else -> null to json.optString("error", "验证失败 (HTTP ${resp.code})")
    }
} catch (e: Exception) { null to "网络错误: ${e.message}" } }
