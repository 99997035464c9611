/*
 * Sends one JSON POST through the ApiClient's client, baseUrl and jsonMedia and reduces the reply
 * to a pair. execute() blocks the calling thread until the reply arrives, even though the function
 * is suspend.
 */
package com.dorberix.net

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** 自助改密（旧密码 + 邮箱验证码 + 新密码）。返回 (ok, errorOrNull)。 */
internal suspend fun changePasswordTask(
    email: String,
    pin: String,
    newPin: String,
    code: String,
    api: ApiClient,
): Pair<Boolean, String?> = with(api) { try {
    val body = JSONObject()
        .put("email", email)
        .put("pin", pin)
        .put("new_pin", newPin)
        .put("code", code)
        .toString()
    val req = Request.Builder()
        .url("$baseUrl/api/auth/change-password")
        .post(body.toRequestBody(jsonMedia))
        .build()
    // No Authorization header is sent, so a 401 here is not passed to notifyAuthExpired and is
    // reported like any other error.
    client.newCall(req).execute().use { resp ->
        val json = parseJsonObject(resp.body?.string())
        // Only status 200 succeeds, so even another 2xx fails. Otherwise the server's error field
        // is used; for example, a 403 with no error key gives 修改失败 (HTTP 403).
        if (resp.code == 200) true to null
        else false to json.optString("error", "修改失败 (HTTP ${resp.code})")
    }
} catch (e: Exception) {
    // Every exception becomes (false, message), so callers never see a throw.
    false to "网络错误: ${e.message}"
} }
