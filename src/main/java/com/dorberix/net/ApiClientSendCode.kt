/*
 * Asks the server to send a verification code to the trimmed address, passing purpose unchanged,
 * and reports (true, null) on HTTP 200 or (false, message) otherwise.
 */
package com.dorberix.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun sendCodeTask(
    email: String,
    purpose: String,
    api: ApiClient
): Pair<Boolean, String?> = with(api) {
    return withContext(Dispatchers.IO) {
        try {
            val body = JSONObject()
                .put("target", email.trim())
                .put("purpose", purpose)
                .toString()
            val request = Request.Builder()
                .url("$baseUrl/api/auth/send-code")
                .post(body.toRequestBody(jsonMedia))
                .build()
            val response = client.newCall(request).execute()
            val json = parseJsonObject(response.body?.string())
            // The body is parsed before the status check but only read on failure, where its
            // "error" field or a fallback with the status code becomes the message.
            if (response.code == 200) {
                Pair(true, null)
            } else {
                Pair(false, json.optString("error", "发送失败 (HTTP ${response.code})"))
            }
        } catch (e: Exception) {
            Pair(false, "网络错误: ${e.message}")
        }
    }
}
