/*
 * Posts a new profile nickname with the bearer token and reports (ok, error). execute() blocks the
 * calling thread, and any thrown exception becomes a network-error message rather than escaping.
 */
package com.dorberix.net

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** 创建档案。返回 (ok, errorOrNull)。 */
internal suspend fun createProfileTask(nickname: String, api: ApiClient): Pair<Boolean, String?> = with(api) {
    return try {
        // Surrounding whitespace is stripped. An all-blank nickname goes out as an empty string.
        val body = JSONObject().put("nickname", nickname.trim()).toString()
        val req = Request.Builder()
            .url("$baseUrl/api/profiles")
            .header("Authorization", "Bearer $authToken")
            .post(body.toRequestBody(jsonMedia))
            .build()
        client.newCall(req).execute().use { resp ->
            val json = parseJsonObject(resp.body?.string())
            when {
                // A 401 comes first so an expired token goes through notifyAuthExpired, whose
                // return value becomes the error text.
                resp.code == 401 -> false to notifyAuthExpired()
                // Any other 2xx, such as 201, goes to the error branch, not to success. On 200 the
                // parsed body is ignored.
                resp.code == 200 -> true to null
                else -> false to json.optString("error", "创建失败 (HTTP ${resp.code})")
            }
        }
    } catch (e: Exception) {
        false to "网络错误: ${e.message}"
    }
}
