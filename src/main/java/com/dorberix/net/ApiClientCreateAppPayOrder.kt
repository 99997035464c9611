/*
 * Requests a payment order string for a package key with the bearer token and turns the reply into
 * (orderString, error). Rate limiting, an expired token, a reply that is not ok and network
 * failures each give a null order with a message.
 */
package com.dorberix.net

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * 下单拿 order_string。
 * 返回 (orderString, errorMessage)。401 时走 [notifyAuthExpired]。
 */
internal suspend fun createAppPayOrderTask(packageKey: String, api: ApiClient): Pair<String?, String?> = with(api) {
    return try {
        val body = JSONObject().put("package", packageKey).toString()
        val req = Request.Builder()
            .url("$baseUrl/api/pay/app/create")
            .header("Authorization", "Bearer $authToken")
            .post(body.toRequestBody(jsonMedia))
            .build()
        // A 429 returns from the whole function before the body is read. use still closes the
        // response, and the fixed text replaces any server message.
        client.newCall(req).execute().use { resp ->
            if (resp.code == 429) return null to "操作过于频繁，请稍后再试"
            val json = parseJsonObject(resp.body?.string())
            when {
                resp.code == 401 -> null to notifyAuthExpired()
                // HTTP 200 alone is not success: "ok" must also be true. An empty order_string
                // yields (null, null), so a null order with a null error still means failure.
                resp.code == 200 && json.optBoolean("ok", false) ->
                    json.optString("order_string", "").ifEmpty { null } to null
                else -> null to json.optString("error", "下单失败 (HTTP ${resp.code})")
            }
        }
    } catch (e: Exception) {
        null to "网络错误: ${e.message}"
    }
}
