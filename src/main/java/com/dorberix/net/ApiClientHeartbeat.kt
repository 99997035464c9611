/*
 * Posts this device's heartbeat with the stored bearer token and maps the reply to a
 * HeartbeatResult with remaining and app minutes, a blocked flag, an optional error and profile
 * details. A 401 reply or any thrown exception instead yields a zeroed, unblocked result that
 * carries only an error message.
 */
package com.dorberix.net

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun heartbeatTask(deviceId: String, api: ApiClient, profileId: Int): HeartbeatResult = with(api) { try {
    val body = JSONObject().put("device_id", deviceId).apply {
        // A profileId of 0 or below leaves profile_id out of the body, so -1 sends only device_id.
        if (profileId > 0) put("profile_id", profileId)
    }.toString()
    val req = Request.Builder().url("$baseUrl/api/heartbeat")
        .header("Authorization", "Bearer $authToken")
        .post(body.toRequestBody(jsonMedia)).build()
    val resp = client.newCall(req).execute()
    // A 401 closes the unread response and returns, carrying notifyAuthExpired()'s message and
    // unauthorized set.
    if (resp.code == 401) { resp.close(); return@heartbeatTask HeartbeatResult(0, 0, false, notifyAuthExpired(), unauthorized = true) }
    val json = resp.body?.string().let(this::parseJsonObject)
    HeartbeatResult(
        json.optInt("remaining", 0),
        json.optInt("app_minutes", 0),
        json.optBoolean("blocked", false),
        if (json.has("error")) json.optString("error") else null,
        profileId = json.optInt("profile_id", 0),
        profileName = json.optString("profile_name", ""),
    )
} catch (e: Exception) {
    HeartbeatResult(0, 0, false, "网络错误: ${e.message}")
} }
