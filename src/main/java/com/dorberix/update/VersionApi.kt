/*
 * Fetches the update manifest on the IO dispatcher and turns it into an UpdateCheckResult. fetch
 * sends a no-cache GET to manifestUrl and parses the JSON. Only the "website" object is read; a
 * missing object, or a version code not above the installed build, gives UpToDate.
 */
package com.dorberix.update

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

internal object VersionApi {
    private const val MANIFEST_URL = "https://www.calc-vendor.example/download/app-version.json"

    /** Where the manifest is fetched from; the default is the website's. */
    @Volatile var manifestUrl: String = MANIFEST_URL

    /**
     * One shared client lets fetch calls reuse connections, and the timeouts keep a stalled
     * request from hanging the check.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .build()

    suspend fun fetch(): UpdateCheckResult = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url(manifestUrl)
                .header("Cache-Control", "no-cache")
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    return@withContext UpdateCheckResult.Failed("服务暂时不可用，请稍后重试")
                }
                // A null body becomes an empty string, which JSONObject rejects; that reaches the
                // catch and becomes the network Failed result.
                val body = response.body?.string().orEmpty()
                val root = JSONObject(body)
                val website = root.optJSONObject("website")
                if (website == null) return@withContext UpdateCheckResult.UpToDate
                // A missing or non-numeric versionCode reads as 0, which counts as up to date. For
                // example, 90 yields Available, while 88 does not.
                val remoteVersionCode = website.optInt("versionCode", 0)
                // 88 is the version code of the installed build
                if (remoteVersionCode <= 0 || remoteVersionCode <= 88) {
                    return@withContext UpdateCheckResult.UpToDate
                }
                UpdateCheckResult.Available(
                    RemoteVersion(
                        versionCode = remoteVersionCode,
                        versionName = website.optString("versionName", ""),
                        apkUrl = website.optString("apk", ""),
                        size = website.optLong("size", 0L),
                        notes = website.optString("notes", ""),
                        force = website.optBoolean("force", false)
                    )
                )
            }
        } catch (_: Throwable) {
            // Every thrown error, from timeouts to malformed JSON, becomes this single Failed
            // result, so callers receive a result instead of an exception.
            UpdateCheckResult.Failed("网络异常，请检查网络后重试")
        }
    }
}
