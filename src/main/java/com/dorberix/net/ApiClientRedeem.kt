/*
 * Redeems a code with the stored bearer token and returns a pair: the new VIP expiry on success,
 * or an error message otherwise.
 */
package com.dorberix.net

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun redeemTask(code: String, api: ApiClient): Pair<String?, String?> = with(api) { try {
    // Surrounding whitespace is trimmed before sending, so " abc " goes out as "abc".
    val body = JSONObject().put("code", code.trim()).toString()
    val req = Request.Builder().url("$baseUrl/api/redeem")
        .header("Authorization", "Bearer $authToken")
        .post(body.toRequestBody(jsonMedia)).build()
    val resp = client.newCall(req).execute()
    if (resp.code == 429) { resp.close(); return@redeemTask null to "操作过于频繁，请稍后再试" }
    val json = parseJsonObject(resp.body?.string())
    when {
        resp.code == 401 -> null to notifyAuthExpired()
        resp.code == 200 && json.optBoolean("ok") -> json.optString("vip_expires", "").ifEmpty { null } to null
        else -> null to json.optString("error", "兑换失败 (HTTP ${resp.code})")
    }
} catch (e: Exception) { null to "网络错误: ${e.message}" } }
