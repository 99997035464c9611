/*
 * Logs in with an account string and PIN, without authentication. Status 200 gives a successful
 * LoginResult with the token, user id (-1 if missing), account and VIP fields, with empty strings
 * turned to null. Any other status gives failure with the server's error or a default message.
 */
package com.dorberix.net

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun loginTask(email: String, pin: String, api: ApiClient): LoginResult = with(api) { try {
    // The email parameter is sent under the account key.
    val body = JSONObject().put("account", email).put("pin", pin).toString()
    val req = Request.Builder().url("$baseUrl/api/auth/login")
        .post(body.toRequestBody(jsonMedia)).build()
    val resp = client.newCall(req).execute()
    val json = resp.body?.string().let(this::parseJsonObject)
    if (resp.code == 200) LoginResult(
        true, json.optString("token", "").ifEmpty { null },
        json.optInt("user_id", -1), json.optString("account", "").ifEmpty { null },
        json.optBoolean("is_vip", false), json.optString("vip_expires", "").ifEmpty { null },
    ) else LoginResult(false, error = json.optString("error", "登录失败"))
} catch (e: Exception) {
    // Exceptions are the only path here that sets networkError.
    LoginResult(false, error = "网络错误: ${e.message}", networkError = true)
} }
