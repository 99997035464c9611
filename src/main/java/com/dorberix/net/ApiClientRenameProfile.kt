/*
 * Renames profile id with an authenticated PUT of the trimmed nickname, run on the IO dispatcher
 * and using the ApiClient's base URL, client and token through with(api).
 */
package com.dorberix.net

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun renameProfileTask(nickname: String, api: ApiClient, id: Int): Pair<Boolean, String?> = with(api) {
    return withContext(Dispatchers.IO) {
        try {
            val body = JSONObject()
                .put("nickname", nickname.trim())
                .toString()

            val request = Request.Builder()
                .url("$baseUrl/api/profiles/$id")
                .header("Authorization", "Bearer $authToken")
                .put(body.toRequestBody(jsonMedia))
                .build()

            val response = client.newCall(request).execute()
            val json = parseJsonObject(response.body?.string())

            // A 401 takes its message from notifyAuthExpired() instead of the body. Any other
            // non-200 code uses the body's error or a fallback naming the code, so a 500 yields a
            // message ending in "(HTTP 500)".
            when (response.code) {
                200 -> Pair(true, null)
                401 -> Pair(false, notifyAuthExpired())
                else -> Pair(false, json.optString("error", "改名失败 (HTTP ${response.code})"))
            }
        } catch (e: Exception) {
            Pair(false, "网络错误: ${e.message}")
        }
    }
}
