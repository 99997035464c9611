/*
 * Uploads a batch of sync data for one profile with an authenticated POST and maps the reply to a
 * SyncBatchResult. The caller's payload gets profile_id added, and the request runs on the IO
 * dispatcher. The status code picks one of four result shapes: success with counts and cloud data,
 * expired login, expired VIP, or a generic failure. Exceptions produce a fifth, network-error
 * shape.
 */
package com.dorberix.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun syncBatchTask(
    payload: JSONObject,
    profileId: Int,
    api: ApiClient
): SyncBatchResult = with(api) {
    return withContext(Dispatchers.IO) {
        try {
            // put changes the caller's JSONObject in place and overwrites any profile_id already
            // in it. The change remains even if the request later fails.
            payload.put("profile_id", profileId)
            val body = payload.toString()

            val request = Request.Builder()
                .url("$baseUrl/api/sync/batch")
                .header("Authorization", "Bearer $authToken")
                .post(body.toRequestBody(jsonMedia))
                .build()

            val response = client.newCall(request).execute()
            val json = parseJsonObject(response.body?.string())

            when {
                // Missing counts read as 0; cloud data is parsed only here and is empty in every
                // other branch.
                response.code == 200 -> SyncBatchResult(
                    success = true,
                    syncedSessions = json.optInt("synced_sessions", 0),
                    syncedWrong = json.optInt("synced_wrong", 0),
                    error = null,
                    vipExpired = false,
                    unauthorized = false,
                    cloudWrongHistory = parseCloudWrongHistory(json),
                    cloudGameSessions = parseCloudGameSessions(json),
                    cloudSettings = parseCloudSettings(json)
                )
                // Tested before 403, so unauthorized and vipExpired are never both true.
                response.code == 401 -> SyncBatchResult(
                    success = false, syncedSessions = 0, syncedWrong = 0,
                    error = notifyAuthExpired(), vipExpired = false, unauthorized = true,
                    cloudWrongHistory = emptyList(), cloudGameSessions = emptyList(), cloudSettings = null
                )
                // A 403 without vip_expired set to true falls through to the generic branch. For
                // example, a 403 with {"error":"x"} gives vipExpired false and error "x".
                response.code == 403 && json.optBoolean("vip_expired", false) -> SyncBatchResult(
                    success = false, syncedSessions = 0, syncedWrong = 0,
                    error = json.optString("error", "VIP 已过期"),
                    vipExpired = true, unauthorized = false,
                    cloudWrongHistory = emptyList(), cloudGameSessions = emptyList(), cloudSettings = null
                )
                else -> SyncBatchResult(
                    success = false, syncedSessions = 0, syncedWrong = 0,
                    error = json.optString("error", "同步失败 (HTTP ${response.code})"),
                    vipExpired = false, unauthorized = false,
                    cloudWrongHistory = emptyList(), cloudGameSessions = emptyList(), cloudSettings = null
                )
            }
        } catch (e: Exception) {
            // Connection failures and any exception thrown while building the request or reading
            // the reply end here, with zero counts, no cloud data and both flags false.
            SyncBatchResult(
                success = false, syncedSessions = 0, syncedWrong = 0,
                error = "网络错误: ${e.message}",
                vipExpired = false, unauthorized = false,
                cloudWrongHistory = emptyList(), cloudGameSessions = emptyList(), cloudSettings = null
            )
        }
    }
}
