/*
 * Resets the pin by posting the trimmed email, the new pin as given and the trimmed code to the
 * reset endpoint. It returns true with no message on HTTP 200 and false with an error text
 * otherwise.
 */
package com.dorberix.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun resetPasswordTask(
    email: String,
    newPin: String,
    code: String,
    api: ApiClient
): Pair<Boolean, String?> = with(api) {
    return withContext(Dispatchers.IO) {
        // The blocking execute() runs inside the IO context. Any exception while building, sending
        // or reading is caught below and turned into a failure pair instead of propagating.
        try {
            val body = JSONObject()
                .put("email", email.trim())
                .put("new_pin", newPin)
                .put("code", code.trim())
                .toString()
            val request = Request.Builder()
                .url("$baseUrl/api/auth/reset-password")
                .post(body.toRequestBody(jsonMedia))
                .build()
            val response = client.newCall(request).execute()
            val json = parseJsonObject(response.body?.string())
            if (response.code == 200) {
                Pair(true, null)
            } else {
                Pair(false, json.optString("error", "重置失败 (HTTP ${response.code})"))
            }
        } catch (e: Exception) {
            Pair(false, "网络错误: ${e.message}")
        }
    }
}
