/*
 * Trades a Huawei authorization code for a HuaweiLoginOutcome at an unauthenticated endpoint. On
 * 200, the server's status string is passed through unchanged. Ticket, token, account and VIP
 * expiry become null when empty, and user_id defaults to -1. Any other status, or a thrown
 * exception, produces the status "error" with a message.
 */
package com.dorberix.net

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Exchange a Huawei authorization code with the server. */
internal suspend fun huaweiLoginTask(authCode: String, api: ApiClient): ApiClient.HuaweiLoginOutcome = with(api) { try {
    val body = JSONObject().put("code", authCode).toString()
    val request = Request.Builder().url("$baseUrl/api/auth/huawei")
        .post(body.toRequestBody(jsonMedia)).build()
    val resp = client.newCall(request).execute()
    val json = parseJsonObject(resp.body?.string())
    if (resp.code == 200) {
        // A missing status becomes an empty string and is not validated here.
        val status = json.optString("status", "")
        ApiClient.HuaweiLoginOutcome(
            status,
            json.optString("ticket", "").ifEmpty { null },
            json.optString("token", "").ifEmpty { null },
            json.optInt("user_id", -1),
            json.optString("account", "").ifEmpty { null },
            json.optBoolean("is_vip", false),
            json.optString("vip_expires", "").ifEmpty { null },
        )
    } else {
        ApiClient.HuaweiLoginOutcome(
            "error", error = json.optString("error", "华为账号登录失败"),
        )
    }
} catch (e: Exception) {
    ApiClient.HuaweiLoginOutcome("error", error = "网络错误: ${e.message}")
} }
