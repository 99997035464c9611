/*
 * Registers an account by posting the trimmed email, the pin and the trimmed code as JSON to the
 * register endpoint on the IO dispatcher. The outcome becomes a RegisterResult: HTTP 200 gives
 * success with the server's account, any other code carries the server's error or a fallback
 * naming the status, and any exception becomes a network-error result.
 */
package com.dorberix.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun registerTask(email: String, pin: String, code: String, api: ApiClient): RegisterResult = with(api) {
    return withContext(Dispatchers.IO) {
        try {
            val body = JSONObject()
                .put("account", email.trim())
                .put("pin", pin)
                .put("code", code.trim())
                .toString()
            val request = Request.Builder()
                .url("$baseUrl/api/auth/register")
                .post(body.toRequestBody(jsonMedia))
                .build()
            val response = client.newCall(request).execute()
            val json = parseJsonObject(response.body?.string())
            // Only 200 counts as success. On success the server's "account" field is used if
            // present, otherwise the email exactly as passed in, untrimmed.
            if (response.code == 200) {
                RegisterResult(
                    success = true,
                    account = json.optString("account", email),
                    error = null
                )
            } else {
                RegisterResult(
                    success = false,
                    account = null,
                    error = json.optString("error", "注册失败 (HTTP ${response.code})")
                )
            }
        } catch (e: Exception) {
            RegisterResult(
                success = false,
                account = null,
                error = "网络错误: ${e.message}"
            )
        }
    }
}
