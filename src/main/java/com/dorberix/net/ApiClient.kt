/*
 * Wraps one OkHttp client for the server's JSON HTTP API and exposes suspend functions that each
 * run their blocking call on Dispatchers.IO. Some methods build, send and parse requests inline,
 * and the others hand this instance to top-level task functions. Authenticated requests read the
 * mutable authToken when the request is built. Every 401 goes through notifyAuthExpired, which
 * fires onAuthExpired and yields ERROR_UNAUTHORIZED. Bodies pass through parseJsonObject, so a
 * missing or malformed body falls back to the opt* defaults, and each inline method catches
 * Exception and reports failure in its return value instead of throwing.
 */
package com.dorberix.net

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

// ── ApiClient ────────────────────────────────────────────────────
/**
 * DorbeRix 服务器 HTTP 客户端
 *
 * - [authToken] 登录成功后由调用方注入，用于需要鉴权的接口
 * - [onAuthExpired] 收到 HTTP 401 时的回调
 */
class ApiClient(internal val baseUrl: String) {
    /**
     * Shared by every request from this instance. A connect over 10 s or a read stall over 15 s
     * throws, and the callers below catch it and turn it into their network-error result.
     */
    internal val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()
    /**
     * Content type for every JSON POST body built here. It is internal so the task functions given
     * this instance can reuse it.
     */
    internal val jsonMedia = "application/json; charset=utf-8".toMediaType()
    /**
     * Read each time a request is built, so setting it after login affects only requests built
     * afterwards.
     */
    var authToken: String? = null
    /** token 失效 (HTTP 401) 回调 */
    var onAuthExpired: (() -> Unit)? = null
    /** 触发 token 失效回调，并返回错误码 [ERROR_UNAUTHORIZED]。 */
    internal fun notifyAuthExpired(): String {
        // The shown callers reach this inside withContext(Dispatchers.IO), so the callback runs on
        // an IO thread, not the caller's original one.
        onAuthExpired?.invoke()
        return ERROR_UNAUTHORIZED
    }

    /**
     * 解析响应体为 JSONObject。
     * 响应体为空、不以 `{` 开头或解析失败时返回空 JSONObject，由 caller
     * 通过 `optString("error", ...)` fallback 拿默认错误文案。
     */
    internal fun parseJsonObject(body: String?): JSONObject {
        // A null body becomes "", and surrounding whitespace is removed so " {…}" still parses.
        val raw = body?.trim().orEmpty()
        // Only an object is accepted. For example, a body of "[1,2]" or an HTML error page returns
        // an empty object without trying to parse it.
        if (raw.isEmpty() || raw[0] != '{') return JSONObject()
        return try {
            JSONObject(raw)
        } catch (e: Exception) {
            // Malformed text such as "{bad" lands here, so callers see an empty object rather than
            // an exception.
            JSONObject()
        }
    }

    companion object {
        /** token 失效时返回的错误码。 */
        const val ERROR_UNAUTHORIZED = "AUTH_EXPIRED"
        const val MSG_AUTH_EXPIRED = "登录已过期，请重新登录"
    }

    // ── 华为登录结果 ─────────────────────────────────────────────────
    data class HuaweiLoginOutcome(
        val status: String,
        val ticket: String? = null,
        val token: String? = null,
        val userId: Int = -1,
        val account: String? = null,
        val isVip: Boolean = false,
        val vipExpires: String? = null,
        val error: String? = null,
    )

    // ── 优惠公告 ─────────────────────────────────────────────────────
    data class PromoInfo(
        val active: Boolean = false,
        val days: Int = 0,
        val ticker: String = "",
        val texts: List<String> = emptyList(),
    )

    // ── 登录 ─────────────────────────────────────────────────────

    suspend fun login(email: String, pin: String): LoginResult =
        withContext(Dispatchers.IO) { loginTask(email, pin, this@ApiClient) }

    // ── 华为账号登录 ─────────────────────────────────────────────
    /** 用 authCode 换取登录结果。 */
    suspend fun huaweiLogin(authCode: String): HuaweiLoginOutcome =
        withContext(Dispatchers.IO) { huaweiLoginTask(authCode, this@ApiClient) }

    /** 用 ticket 绑定邮箱账号：ticket + email + pin（+ emailCode）。 */
    suspend fun huaweiBind(ticket: String, email: String, pin: String, emailCode: String? = null): LoginResult =
        withContext(Dispatchers.IO) { huaweiBindTask(ticket, email, pin, this@ApiClient, emailCode) }

    // ── 注册 ─────────────────────────────────────────────────────

    suspend fun sendCode(email: String, purpose: String = "register"): Pair<Boolean, String?> =
        withContext(Dispatchers.IO) { sendCodeTask(email, purpose, this@ApiClient) }

    /**
     * Like the other one-line wrappers, this only moves the blocking task onto Dispatchers.IO. The
     * request and parsing live in the task function.
     */
    suspend fun register(email: String, pin: String, code: String): RegisterResult =
        withContext(Dispatchers.IO) { registerTask(email, pin, code, this@ApiClient) }

    // ── 健康检查（探测服务器可达性） ────────────────────────────
    suspend fun healthCheck(): Boolean = withContext(Dispatchers.IO) {
        try {
            // The path is appended to baseUrl as is, so a trailing slash on baseUrl gives a double
            // slash.
            val req = Request.Builder().url("$baseUrl/api/health").get().build()
            // Only an exact 200 counts as reachable. Redirect-free 2xx codes, other statuses and
            // any exception all give false. The response is closed once its code is read.
            client.newCall(req).execute().use { it.code == 200 }
        } catch (e: Exception) { false }
    }

    // ── 优惠公告 ─────────────────────────────────────────────────
    suspend fun fetchPromo(): PromoInfo = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder().url("$baseUrl/api/promo").get().build()
            val resp = client.newCall(req).execute()
            // A non-200 response is closed unread and gives the all-default PromoInfo, with
            // active=false.
            if (resp.code != 200) { resp.close(); return@withContext PromoInfo() }
            // string() reads and closes the body. A JSON object whose text is not an object throws
            // here and falls into the catch, giving defaults.
            val j = JSONObject(resp.body?.string() ?: return@withContext PromoInfo())
            val arr = j.optJSONArray("texts")
            val texts = mutableListOf<String>()
            // Each element goes through optString, so the list has one entry per array element,
            // even for elements that are not strings.
            if (arr != null) for (i in 0 until arr.length()) texts.add(arr.optString(i))
            // A missing key takes the default shown, e.g. {"active":true} gives days=0, ticker=""
            // and an empty texts list.
            PromoInfo(
                active = j.optBoolean("active", false),
                days   = j.optInt("days", 0),
                ticker = j.optString("ticker", ""),
                texts  = texts,
            )
        } catch (e: Exception) { PromoInfo() }
    }

    // ── 数据同步 ─────────────────────────────────────────────────
    suspend fun syncBatch(payload: JSONObject, profileId: Int): SyncBatchResult =
        withContext(Dispatchers.IO) { syncBatchTask(payload, profileId, this@ApiClient) }

    /** 解析云端错题记录，丢弃 expr 为空的条目。 */
    internal fun parseCloudWrongHistory(json: JSONObject): List<CloudWrongHistory> {
        // A missing or non-array key gives an empty list rather than null.
        val arr = json.optJSONArray("cloud_wrong_history") ?: return emptyList()
        // Elements that are not objects become null and are dropped by mapNotNull. Objects with a
        // missing or empty expr are then removed by the filter.
        return (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { o ->
                CloudWrongHistory(
                    o.optString("expr", ""),
                    o.optInt("ans", 0),
                    o.optString("q_type", "m"),
                    o.optInt("wrong_count", 0),
                    o.optInt("total_count", 0),
                    o.optLong("last_wrong", 0L),
                    o.optString("ms_json", "[]"),
                )
            }
        }.filter { it.expr.isNotEmpty() }
    }

    /** 解析云端游戏记录，丢弃 start_time 无效的条目。 */
    internal fun parseCloudGameSessions(json: JSONObject): List<CloudGameSession> {
        // A missing or non-array key gives an empty list.
        val arr = json.optJSONArray("cloud_game_sessions") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { o ->
                // wrong_questions 可能是数组或已序列化的字符串
                val wrongQuestions = when (val w = o.opt("wrong_questions")) {
                    is JSONArray -> w.toString()
                    is String -> w
                    else -> "[]"
                }
                // A zero, negative or missing end_time is stored as null. For example, end_time=0
                // for an unfinished session yields endTime=null.
                val endTime = o.optLong("end_time", 0L)
                // The arguments are positional in constructor order. A missing start_time defaults
                // to 0, and the filter then drops that session.
                CloudGameSession(
                    o.optString("q_type", "mixed"),
                    o.optInt("level", 1),
                    o.optInt("total_questions", 0),
                    o.optInt("correct_count", 0),
                    wrongQuestions,
                    o.optString("status", "done"),
                    o.optLong("start_time", 0L),
                    if (endTime > 0L) endTime else null,
                    o.optDouble("session_total_time", 0.0),
                    o.optDouble("avg_time_per_question", 0.0),
                )
            }
        }.filter { it.startTime > 0L }
    }

    internal fun parseCloudSettings(json: JSONObject): CloudSettings? {
        // Returns null only when cloud_settings is absent or not an object. An empty object still
        // yields settings built from defaults.
        val o = json.optJSONObject("cloud_settings") ?: return null
        // 布尔开关可能以 Boolean / 数字 / "true" / "1" 形式下发
        fun flag(v: Any?): Boolean = when (v) {
            is Boolean -> v
            is Int -> v != 0
            is Long -> v != 0L
            is String -> v.equals("true", ignoreCase = true) || v == "1"
            else -> false
        }
        // A level outside 1..5, including the -1 used for a missing key, is stored as null.
        val lv = o.optInt("level", -1)
        // The arguments are positional. no_settings_pin is read as an int and counts as true for
        // any non-zero value, while the two unlimited flags go through flag().
        return CloudSettings(
            if (lv in 1..5) lv else null,
            o.optLong("level_updated_at", 0L),
            o.optInt("quiz_minutes", -1),
            o.optInt("app_minutes", -1),
            o.optString("quiz_type", ""),
            o.optLong("day_start", 0L),
            o.optLong("app_used_seconds", 0L),
            o.optInt("quiz_base_minutes", 0),
            o.optInt("no_settings_pin", 0) != 0,
            flag(o.opt("quiz_unlimited")),
            flag(o.opt("app_unlimited")),
        )
    }

    // ── 云端档案 ─────────────────────────────────────────────────

    suspend fun getProfiles(): ProfilesResult = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder()
                .url("$baseUrl/api/profiles")
                .header("Authorization", "Bearer $authToken")
                .get().build()
            val resp = client.newCall(req).execute()
            // The body is read before the status check, so the error branch below can use the
            // server's "error" text.
            val body = parseJsonObject(resp.body?.string())
            if (resp.code == 200) {
                // A 200 with no profiles array succeeds with an empty list.
                val arr = body.optJSONArray("profiles") ?: JSONArray()
                val profiles = mutableListOf<CloudProfile>()
                for (i in 0 until arr.length()) {
                    // Entries that are not objects are skipped, so the list can be shorter than
                    // the array.
                    val o = arr.optJSONObject(i) ?: continue
                    // As with settings, a level outside 1..5 becomes null. Missing minute limits
                    // default to 15 and 60, and a missing id reads as 0.
                    val lv = o.optInt("level", -1)
                    profiles.add(CloudProfile(
                        id           = o.optInt("id"),
                        nickname     = o.optString("nickname", ""),
                        isDefault    = o.optBoolean("is_default", false),
                        level        = if (lv in 1..5) lv else null,
                        quizMinutes  = o.optInt("quiz_minutes", 15),
                        appMinutes   = o.optInt("app_minutes", 60),
                    ))
                }
                ProfilesResult(
                    success    = true,
                    profiles   = profiles,
                    isVip      = body.optBoolean("is_vip", false),
                    maxProfiles = body.optInt("max_profiles", 3),
                )
            } else if (resp.code == 401) {
                // unauthorized lets callers tell a session expiry apart from other failures
                // without comparing strings.
                ProfilesResult(success = false,
                    error = notifyAuthExpired(), unauthorized = true)
            } else {
                // The server's "error" text is used when present; otherwise the message includes
                // the HTTP code, e.g. for a 500.
                ProfilesResult(success = false,
                    error = body.optString("error", "获取档案失败 (HTTP ${resp.code})"))
            }
        } catch (e: Exception) {
            ProfilesResult(success = false,
                error = "网络错误: ${e.message}")
        }
    }

    /**
     * Delegates to the task function, which takes only the nickname and this client.
     */
    suspend fun createProfile(nickname: String): Pair<Boolean, String?> =
        withContext(Dispatchers.IO) { createProfileTask(nickname, this@ApiClient) }

    /**
     * The task function takes its arguments in a different order, with id last.
     */
    suspend fun renameProfile(id: Int, nickname: String): Pair<Boolean, String?> =
        withContext(Dispatchers.IO) { renameProfileTask(nickname, this@ApiClient, id) }

    suspend fun deleteProfile(id: Int): Pair<Boolean, String?> = withContext(Dispatchers.IO) {
        try {
            val req  = Request.Builder()
                .url("$baseUrl/api/profiles/$id")
                .header("Authorization", "Bearer $authToken")
                .delete().build()
            val resp = client.newCall(req).execute()
            // The body is read before the status is checked, including on 401.
            val body = parseJsonObject(resp.body?.string())
            if (resp.code == 401) {
                // Only exactly 200 counts as success. A 204, for example, goes to the error branch
                // with its fallback message.
                Pair(false, notifyAuthExpired())
            } else if (resp.code == 200) Pair(true, null)
            else Pair(false, body.optString("error", "删除失败 (HTTP ${resp.code})"))
        } catch (e: Exception) {
            Pair(false, "网络错误: ${e.message}")
        }
    }

    // ── 修改 PIN ─────────────────────────────────────────────────

    suspend fun changePassword(email: String, pin: String, newPin: String, code: String): Pair<Boolean, String?> =
        withContext(Dispatchers.IO) { changePasswordTask(email, pin, newPin, code, this@ApiClient) }

    // ── 重置密码（忘记 PIN） ─────────────────────────────────────

    suspend fun resetPassword(email: String, newPin: String, code: String): Pair<Boolean, String?> =
        withContext(Dispatchers.IO) { resetPasswordTask(email, newPin, code, this@ApiClient) }

    // ── 兑换码 ────────────────────────────────────────────────────

    suspend fun redeem(code: String): Pair<String?, String?> =
        withContext(Dispatchers.IO) { redeemTask(code, this@ApiClient) }

    // ── 应用内购买：建单 + 上报校验 ─────────────────────────────
    /** 建单。 */
    suspend fun createAppPayOrder(packageKey: String): Pair<String?, String?> =
        withContext(Dispatchers.IO) { createAppPayOrderTask(packageKey, this@ApiClient) }

    /** 上报购买数据及签名供服务端校验。 */
    suspend fun huaweiPurchaseVerify(purchaseData: String, dataSignature: String, packageKey: String): Pair<String?, String?> =
        withContext(Dispatchers.IO) { huaweiPurchaseVerifyTask(purchaseData, dataSignature, packageKey, this@ApiClient) }

    // ── 设备 VIP 状态查询 ─────────────────────────────────────────

    suspend fun getVipStatus(deviceId: String): Triple<Boolean, String?, String?> =
        withContext(Dispatchers.IO) {
            try {
                // toHttpUrl throws IllegalArgumentException for a malformed baseUrl. That
                // exception is caught below and reported as a network error.
                val url = "$baseUrl/api/status".toHttpUrl().newBuilder()
                    .addQueryParameter("device_id", deviceId)
                    .build()
                val req = Request.Builder()
                    .url(url)
                    .header("Authorization", "Bearer $authToken")
                    .get().build()
                val resp = client.newCall(req).execute()
                // The 401 branch closes the unread response and returns. The error slot then holds
                // ERROR_UNAUTHORIZED and the VIP fields are false/null.
                if (resp.code == 401) { resp.close(); return@withContext Triple(false, null, notifyAuthExpired()) }
                val body = parseJsonObject(resp.body?.string())
                if (resp.code == 200) {
                    val isVip   = body.optBoolean("is_vip", false)
                    // An empty or missing vip_expires becomes null. The triple is (isVip, expires,
                    // error), with error null on success.
                    val expires = body.optString("vip_expires", "").ifEmpty { null }
                    Triple(isVip, expires, null)
                } else {
                    // On a non-200 status, VIP is reported as false, whatever the server's body
                    // says.
                    Triple(false, null, body.optString("error", "查询失败 (HTTP ${resp.code})"))
                }
            } catch (e: Exception) {
                Triple(false, null, "网络错误: ${e.message}")
            }
        }

    // ── 心跳 ──────────────────────────────────────────────────────

    suspend fun heartbeat(deviceId: String, profileId: Int = 0): HeartbeatResult =
        withContext(Dispatchers.IO) { heartbeatTask(deviceId, this@ApiClient, profileId) }

    // ── 每日 Quiz 状态查询 ────────────────────────────────────────

    suspend fun getQuizStatus(profileId: Int): QuizStatusResult = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder()
                .url("$baseUrl/api/quiz-status")
                .header("Authorization", "Bearer $authToken")
                .post(JSONObject().put("profile_id", profileId).toString().toRequestBody(jsonMedia))
                .build()
            val resp = client.newCall(req).execute()
            if (resp.code == 401) { resp.close(); return@withContext QuizStatusResult(
                error = notifyAuthExpired(), unauthorized = true) }
            val body = parseJsonObject(resp.body?.string())
            // Any other non-200 status, 5xx included, is an error, so callers fall back on local
            // state. A 200 with an unreadable body gives the defaults, e.g. dayStarted=false,
            // remaining=0, quizMinutes=15.
            if (resp.code != 200) return@withContext QuizStatusResult(
                error = body.optString("error", "查询失败 (HTTP ${resp.code})"))
            QuizStatusResult(
                dayStarted  = body.optBoolean("day_started", false),
                expired     = body.optBoolean("expired", false),
                remaining   = body.optInt("remaining", 0),
                quizMinutes = body.optInt("quiz_minutes", 15),
                todayBest   = body.optInt("today_best", 0),
                todayCount  = body.optInt("today_count", 0),
                quizUnlimited = body.optBoolean("quiz_unlimited", false),
            )
        } catch (e: Exception) {
            // The exception message is appended after the prefix, so the caller sees the
            // underlying cause.
            QuizStatusResult(error = "网络错误: ${e.message}")
        }
    }

    suspend fun initQuizDay(profileId: Int): InitQuizDayResult = withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder()
                .url("$baseUrl/api/init-quiz-day")
                .header("Authorization", "Bearer $authToken")
                .post(JSONObject().put("profile_id", profileId).toString().toRequestBody(jsonMedia))
                .build()
            val resp = client.newCall(req).execute()
            // Only the status code is used, so the response is closed unread.
            resp.close()
            // The return value of notifyAuthExpired is dropped. The caller learns about the 401
            // only through unauthorized, and success is true only for exactly 200.
            if (resp.code == 401) notifyAuthExpired()
            // Reading code after close is fine, since the status comes from the response line and
            // only the body is released.
            InitQuizDayResult(success = resp.code == 200, unauthorized = resp.code == 401)
        } catch (e: Exception) {
            // Any exception gives the result's default values, without an error message.
            InitQuizDayResult()
        }
    }

    // ── 统计报告 ──────────────────────────────────────────────────

    suspend fun getReportData(profileId: Int): ReportResult =
        withContext(Dispatchers.IO) { getReportDataTask(profileId, this@ApiClient) }

    // ── 挑战排行：拉取 ──────────────────────────────────────────
    suspend fun getChallengeRank(profileId: Int = 0): RankResult =
        withContext(Dispatchers.IO) { getChallengeRankTask(profileId, this@ApiClient) }

    // ── 挑战排行：提交轮次结果 ──────────────────────────────────
    suspend fun submitChallengeRank(sessionId: Int, cleared: Int): RankResult = withContext(Dispatchers.IO) {
        try {
            // Sends, for example, {"sid":12,"cleared":5}.
            val payload = JSONObject().apply {
                put("sid", sessionId); put("cleared", cleared)
            }
            val req = Request.Builder()
                .url("$baseUrl/api/challenge/rank/submit")
                .header("Authorization", "Bearer $authToken")
                .post(payload.toString().toRequestBody(jsonMedia))
                .build()
            val resp = client.newCall(req).execute()
            if (resp.code == 401) { resp.close(); return@withContext RankResult(
                error = notifyAuthExpired(), unauthorized = true) }
            val body = parseJsonObject(resp.body?.string())
            // ok is true only for exactly 200, and error takes any non-empty "error" field even
            // when ok is true. A body without "error" reads as "", which becomes null.
            RankResult(ok = resp.code == 200, error = body.optString("error").ifEmpty { null })
        } catch (e: Exception) {
            // Unlike the profile and status methods, the exception message is used alone, with
            // "网络错误" only when the message is null.
            RankResult(error = e.message ?: "网络错误")
        }
    }

    // ── 挑战排行：更新上榜同意与未成年标记 ──────────────────────
    suspend fun setRankConsent(confirmed: Boolean, isMinor: Boolean): Pair<Boolean, String?> =
        withContext(Dispatchers.IO) {
            try {
                // Both flags are sent on every call, so they are always set together.
                val payload = JSONObject().apply {
                    put("confirmed", confirmed); put("is_minor", isMinor)
                }
                val req = Request.Builder()
                    .url("$baseUrl/api/challenge/rank/consent")
                    .header("Authorization", "Bearer $authToken")
                    .post(payload.toString().toRequestBody(jsonMedia))
                    .build()
                val resp = client.newCall(req).execute()
                if (resp.code == 401) { resp.close(); return@withContext Pair(false, notifyAuthExpired()) }
                val body = parseJsonObject(resp.body?.string())
                // A non-200 response with no or empty "error" falls back to "保存失败".
                if (resp.code == 200) Pair(true, null)
                else Pair(false, body.optString("error").ifEmpty { "保存失败" })
            } catch (e: Exception) {
                // Same pattern as submitChallengeRank: the raw exception message, or "网络错误" when
                // it is null.
                Pair(false, e.message ?: "网络错误")
            }
        }
}
