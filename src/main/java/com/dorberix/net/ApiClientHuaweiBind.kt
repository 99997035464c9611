/*
 * Sends a Huawei ticket with an email and PIN to the bind endpoint, without an Authorization
 * header, and maps the reply to a LoginResult. Status 200 gives success with the token, user id,
 * account and VIP fields. Any other status gives failure with the server's error or a default
 * message.
 */
package com.dorberix.net

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Bind email to a Huawei ticket. */
internal suspend fun huaweiBindTask(
    ticket: String,
    email: String,
    pin: String,
    api: ApiClient,
    emailCode: String?,
): LoginResult = with(api) { try {
    val body = JSONObject().put("ticket", ticket).put("email", email)
        .put("pin", pin).apply {
            // A null or empty emailCode leaves the code field out rather than sending an empty
            // string.
            if (!emailCode.isNullOrEmpty()) put("code", emailCode)
        }.toString()
    val request = Request.Builder().url("$baseUrl/api/auth/huawei/bind")
        .post(body.toRequestBody(jsonMedia)).build()
    val resp = client.newCall(request).execute()
    val json = parseJsonObject(resp.body?.string())
    if (resp.code == 200) LoginResult(
        true, json.optString("token", "").ifEmpty { null },
        json.optInt("user_id", -1), json.optString("account", "").ifEmpty { null },
        json.optBoolean("is_vip", false), json.optString("vip_expires", "").ifEmpty { null },
    ) else LoginResult(false, error = json.optString("error", "绑定失败"))
} catch (e: Exception) {
    // Exceptions are the only path here that sets networkError.
    LoginResult(false, error = "网络错误: ${e.message}", networkError = true)
} }
