// A stand-in for the app's cloud server (the contract in API.md, as net/ApiClient*.kt reads it) and
// for its update manifest, for runs and tests here: in memory, real logic, no canned answers.
// Billing stays unpaid: redeem codes, pay orders and Huawei purchases never grant VIP; only a
// test's own setVip() call does. Email codes are not mailed: they are printed and kept in [codes].
package stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class CloudStub {
    /** The release the update manifest offers. */
    data class Release(val versionCode: Int = 89, val versionName: String = "2.0.1",
                       val notes: String = "", val force: Boolean = false)
    data class Promo(val active: Boolean = false, val days: Int = 0, val ticker: String = "",
                     val texts: List<String> = emptyList())

    @Volatile var release = Release()
    @Volatile var promo = Promo()
    /** The server's clock in ms; a test may replace it to let time pass. */
    @Volatile var now: () -> Long = { System.currentTimeMillis() }

    private class Fail(val status: Int, msg: String, val extra: JSONObject = JSONObject()) : Exception(msg)
    private class Code(val code: String, val purpose: String, val until: Long)
    private class Account(val id: Int, val email: String, var pin: String) {
        var vip = false
        var vipExpires: String? = null
        var confirmed = false
        var minor = false
        val results = HashMap<Int, LongArray>() // sid -> [cleared, submitted at]
    }
    private class Profile(val id: Int, val owner: String, var nickname: String, val isDefault: Boolean) {
        val settings: JSONObject = JSONObject().put("level", JSONObject.NULL).put("level_updated_at", 0L)
            .put("quiz_minutes", 15).put("app_minutes", 60).put("quiz_type", "").put("day_start", 0L)
            .put("quiz_base_minutes", 0).put("no_settings_pin", 0)
            .put("quiz_unlimited", false).put("app_unlimited", false)
        val sessions = ArrayList<JSONObject>()
        val wrong = LinkedHashMap<String, JSONObject>()
        var usedDay: LocalDate? = null
        var usedMs = 0L
    }

    private val lock = Any()
    private val random = SecureRandom()
    private val accounts = LinkedHashMap<String, Account>()
    private val profiles = LinkedHashMap<Int, Profile>()
    private val tokens = HashMap<String, String>()            // token -> email
    private val pending = HashMap<String, Code>()             // email -> code not yet used
    private val tickets = HashMap<String, Long>()             // Huawei bind ticket -> issued at
    private val beats = HashMap<String, Pair<Int, Long>>()    // "email|device" -> (profile, last beat)
    private val orders = HashMap<String, String>()            // unpaid order -> email
    private var nextProfileId = 1
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    private val apk = byteArrayOf(0x50, 0x4B, 0x03, 0x04) + "AndroidManifest.xml".toByteArray() + ByteArray(8)

    val url: String get() = "http://127.0.0.1:" + (server ?: error("CloudStub not started")).address.port

    /** Email codes sent and not yet used, keyed by email. */
    val codes: Map<String, String> get() = synchronized(lock) { pending.mapValues { it.value.code } }

    fun start(port: Int = 0): CloudStub {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        pool = Executors.newCachedThreadPool { r -> Thread(r, "cloud-stub").apply { isDaemon = true } }
        s.executor = pool
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
    }

    /** Sets VIP for a registered account; an [expires] date ("yyyy-MM-dd...") in the past lapses it. */
    fun setVip(email: String, vip: Boolean, expires: String? = null): Unit = synchronized(lock) {
        val a = accounts[norm(email)] ?: throw IllegalArgumentException("no account $email")
        a.vip = vip
        a.vipExpires = expires
    }

    /** Drops every token of [email]: its next Bearer call gets 401. */
    fun expireTokens(email: String): Unit = synchronized(lock) { tokens.values.removeIf { it == norm(email) } }

    // ── HTTP ─────────────────────────────────────────────────────
    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            if (ex.requestMethod == "GET" && path == "/download/app.apk") {
                ex.responseHeaders.add("Content-Type", "application/vnd.android.package-archive")
                ex.sendResponseHeaders(200, apk.size.toLong())
                ex.responseBody.write(apk)
                return
            }
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
                val (k, v) = it.split('=', limit = 2)
                URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
            }
            val raw = ex.requestBody.readBytes().toString(Charsets.UTF_8).trim()
            val (status, out) = try {
                val body = if (raw.isEmpty()) JSONObject()
                    else runCatching { JSONObject(raw) }.getOrElse { throw Fail(400, "请求格式错误") }
                val auth = ex.requestHeaders.getFirst("Authorization")
                200 to synchronized(lock) { route(ex.requestMethod, path, query, body, auth) }
            } catch (f: Fail) {
                f.status to f.extra.put("error", f.message)
            }
            val bytes = out.toString().toByteArray(Charsets.UTF_8)
            ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.write(bytes)
        } catch (e: Exception) {
            runCatching { ex.sendResponseHeaders(500, -1) }
        } finally {
            ex.close()
        }
    }

    private fun route(m: String, path: String, q: Map<String, String>, b: JSONObject, auth: String?): JSONObject {
        val pm = Regex("/api/profiles/(\\d+)").matchEntire(path)
        if (pm != null) {
            val a = me(auth)
            val p = profileOf(a, pm.groupValues[1].toInt())
            when (m) {
                "PUT" -> p.nickname = nickname(b)
                "DELETE" -> {
                    if (p.isDefault) throw Fail(400, "默认档案不能删除")
                    profiles.remove(p.id)
                }
                else -> throw Fail(405, "方法不支持")
            }
            return ok()
        }
        return when ("$m $path") {
            "GET /api/health" -> ok()
            "GET /api/promo" -> promo.let {
                JSONObject().put("active", it.active).put("days", it.days).put("ticker", it.ticker)
                    .put("texts", JSONArray(it.texts))
            }
            "GET /download/app-version.json" -> release.let {
                JSONObject().put("website", JSONObject().put("versionCode", it.versionCode)
                    .put("versionName", it.versionName).put("apk", "$url/download/app.apk")
                    .put("size", apk.size).put("notes", it.notes).put("force", it.force))
            }
            "POST /api/auth/login" -> {
                val a = accounts[norm(b.optString("account"))]
                if (a == null || a.pin != b.optString("pin")) throw Fail(403, "账号或密码错误")
                session(a)
            }
            "POST /api/auth/send-code" -> sendCode(norm(b.optString("target")), b.optString("purpose"))
            "POST /api/auth/register" -> {
                val email = norm(b.optString("account"))
                val pin = b.optString("pin")
                checkEmail(email); checkPin(pin)
                if (email in accounts) throw Fail(409, "该邮箱已注册")
                useCode(email, b.optString("code"), "register")
                ok().put("account", createAccount(email, pin).email)
            }
            "POST /api/auth/change-password" -> {
                val a = accounts[norm(b.optString("email"))] ?: throw Fail(404, "账号不存在")
                if (a.pin != b.optString("pin")) throw Fail(403, "原密码错误")
                checkPin(b.optString("new_pin"))
                useCode(a.email, b.optString("code"), "password")
                a.pin = b.optString("new_pin")
                ok()
            }
            "POST /api/auth/reset-password" -> {
                val a = accounts[norm(b.optString("email"))] ?: throw Fail(404, "账号不存在")
                checkPin(b.optString("new_pin"))
                // The contract names two purposes for a reset code, "forgot" and "password".
                useCode(a.email, b.optString("code"), "forgot", "password")
                a.pin = b.optString("new_pin")
                ok()
            }
            // The Huawei sign-in service can't be reached here, so no code identifies an account:
            // every Huawei sign-in asks to bind an email account, whose PIN is then checked.
            "POST /api/auth/huawei" -> {
                if (b.optString("code").isBlank()) throw Fail(400, "缺少授权码")
                val ticket = hex()
                tickets[ticket] = now()
                JSONObject().put("status", "need_bind").put("ticket", ticket)
            }
            "POST /api/auth/huawei/bind" -> {
                val issued = tickets[b.optString("ticket")]
                if (issued == null || now() - issued > 600_000) throw Fail(400, "绑定已失效，请重新登录")
                val email = norm(b.optString("email"))
                val pin = b.optString("pin")
                val a = accounts[email]?.also { if (it.pin != pin) throw Fail(403, "账号或密码错误") }
                    ?: run {
                        checkEmail(email); checkPin(pin)
                        useCode(email, b.optString("code"), "register")
                        createAccount(email, pin)
                    }
                tickets.remove(b.optString("ticket"))
                session(a)
            }
            "GET /api/status" -> me(auth).let { a ->
                JSONObject().put("is_vip", vipNow(a)).apply { a.vipExpires?.let { put("vip_expires", it) } }
            }
            "GET /api/profiles" -> me(auth).let { a ->
                val list = JSONArray()
                for (p in profilesOf(a)) list.put(JSONObject().put("id", p.id).put("nickname", p.nickname)
                    .put("is_default", p.isDefault).put("level", p.settings.opt("level"))
                    .put("quiz_minutes", p.settings.optInt("quiz_minutes"))
                    .put("app_minutes", p.settings.optInt("app_minutes")))
                JSONObject().put("profiles", list).put("is_vip", vipNow(a)).put("max_profiles", MAX_PROFILES)
            }
            "POST /api/profiles" -> {
                val a = me(auth)
                val name = nickname(b)
                if (profilesOf(a).size >= MAX_PROFILES) throw Fail(400, "档案数量已达上限 ($MAX_PROFILES)")
                ok().put("id", addProfile(a.email, name, false).id)
            }
            "POST /api/redeem" -> { me(auth); throw Fail(400, "兑换码无效或已使用", JSONObject().put("ok", false)) }
            "POST /api/pay/app/create" -> {
                val a = me(auth)
                val pkg = b.optString("package")
                if (pkg !in PACKAGES) throw Fail(400, "套餐无效", JSONObject().put("ok", false))
                val order = "D" + now() + "-" + (orders.size + 1)
                orders[order] = a.email
                ok().put("order_string", "out_trade_no=$order&package=$pkg&subject=VIP")
            }
            "POST /api/pay/huawei/verify" -> { me(auth); throw Fail(400, "购买验证失败", JSONObject().put("ok", false)) }
            "POST /api/heartbeat" -> heartbeat(me(auth), b)
            "POST /api/quiz-status" -> quizStatus(me(auth), b.optInt("profile_id"))
            "POST /api/init-quiz-day" -> {
                val p = profileOf(me(auth), b.optInt("profile_id"))
                val ds = p.settings.optLong("day_start")
                // A day already started today keeps its start, so its time can't be restarted.
                if (ds <= 0 || day(ds) != today()) {
                    p.settings.put("day_start", now()).put("quiz_base_minutes", p.settings.optInt("quiz_minutes"))
                }
                ok().put("day_start", p.settings.optLong("day_start"))
            }
            "POST /api/sync/batch" -> sync(me(auth), b)
            "GET /api/report/data" -> report(me(auth), q["profile_id"]?.toIntOrNull() ?: 0)
            "GET /api/challenge/rank" -> rank(me(auth), q["profile_id"]?.toIntOrNull() ?: 0)
            "POST /api/challenge/rank/submit" -> {
                val a = me(auth)
                val sid = b.optInt("sid")
                val cleared = b.optInt("cleared")
                if (sid <= 0 || cleared !in 1..10) throw Fail(400, "成绩无效")
                val prev = a.results[sid]
                if (prev == null || cleared > prev[0]) a.results[sid] = longArrayOf(cleared.toLong(), now())
                ok().put("score", cleared * cleared)
            }
            "POST /api/challenge/rank/consent" -> {
                val a = me(auth)
                a.confirmed = b.optBoolean("confirmed")
                a.minor = b.optBoolean("is_minor")
                // Leaving the board deletes the player's results.
                if (!a.confirmed && !a.minor) a.results.clear()
                ok().put("mode", mode(a))
            }
            else -> throw Fail(404, "接口不存在")
        }
    }

    // ── Accounts, codes, tokens ──────────────────────────────────
    private fun sendCode(email: String, purpose: String): JSONObject {
        checkEmail(email)
        when (purpose) {
            "register" -> if (email in accounts) throw Fail(409, "该邮箱已注册")
            "password", "forgot" -> if (email !in accounts) throw Fail(404, "账号不存在")
            else -> throw Fail(400, "用途无效")
        }
        val code = "%06d".format(random.nextInt(1_000_000))
        pending[email] = Code(code, purpose, now() + 5 * 60_000)
        println("[CloudStub] email code for $email ($purpose): $code")
        return ok()
    }

    private fun useCode(email: String, code: String, vararg purposes: String) {
        val c = pending[email]
        if (c == null || c.code != code.trim() || c.purpose !in purposes || now() > c.until) {
            throw Fail(400, "验证码错误或已过期")
        }
        pending.remove(email)
    }

    private fun createAccount(email: String, pin: String): Account {
        val a = Account(accounts.size + 1, email, pin)
        accounts[email] = a
        addProfile(email, "默认", true)
        return a
    }

    private fun addProfile(owner: String, name: String, isDefault: Boolean): Profile =
        Profile(nextProfileId++, owner, name, isDefault).also { profiles[it.id] = it }

    private fun session(a: Account): JSONObject {
        val token = hex()
        tokens[token] = a.email
        return JSONObject().put("token", token).put("user_id", a.id).put("account", a.email)
            .put("is_vip", vipNow(a)).apply { a.vipExpires?.let { put("vip_expires", it) } }
    }

    private fun me(auth: String?): Account {
        val email = auth?.takeIf { it.startsWith("Bearer ") }?.let { tokens[it.removePrefix("Bearer ")] }
        return accounts[email] ?: throw Fail(401, "登录已过期，请重新登录")
    }

    private fun vipNow(a: Account): Boolean {
        val until = a.vipExpires?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() }
        return a.vip && (until == null || !until.isBefore(today()))
    }

    private fun requireVip(a: Account, msg: String, extra: JSONObject = JSONObject()) {
        if (!vipNow(a)) throw Fail(403, msg, extra.put("vip_expired", true))
    }

    private fun profilesOf(a: Account) = profiles.values.filter { it.owner == a.email }

    /** [id] > 0 names one of the account's profiles; otherwise its default profile. */
    private fun profileOf(a: Account, id: Int): Profile =
        if (id > 0) profiles[id]?.takeIf { it.owner == a.email } ?: throw Fail(404, "档案不存在")
        else profilesOf(a).first { it.isDefault }

    // ── Daily time ───────────────────────────────────────────────
    private fun heartbeat(a: Account, b: JSONObject): JSONObject {
        val device = b.optString("device_id").ifBlank { throw Fail(400, "缺少设备号") }
        val p = profileOf(a, b.optInt("profile_id"))
        val t = now()
        val key = "${a.email}|$device"
        val last = beats[key]
        usedToday(p)
        // A profile beaten by another device of the account within HOLD_MS is in use there: this
        // device is blocked and doesn't take it until that device stops beating.
        val busy = beats.any { (k, v) ->
            k != key && k.startsWith("${a.email}|") && v.first == p.id && t - v.second in 0..HOLD_MS
        }
        if (!busy) {
            // Time between two beats of one device on one profile counts as use; a gap over a
            // minute means the app was closed.
            if (last != null && last.first == p.id && t - last.second in 0..60_000) p.usedMs += t - last.second
            beats[key] = p.id to t
        }
        val appMinutes = p.settings.optInt("app_minutes")
        val remaining = (appMinutes * 60L - p.usedMs / 1000).coerceAtLeast(0)
        return JSONObject().put("remaining", remaining).put("app_minutes", appMinutes)
            .put("blocked", busy).put("profile_id", p.id).put("profile_name", p.nickname)
    }

    private fun quizStatus(a: Account, profileId: Int): JSONObject {
        val p = profileOf(a, profileId)
        val ds = p.settings.optLong("day_start")
        val started = ds > 0 && day(ds) == today()
        val minutes = p.settings.optInt("quiz_minutes")
        val unlimited = p.settings.optBoolean("quiz_unlimited") && vipNow(a)
        val remaining = if (started) (minutes * 60L - (now() - ds) / 1000).coerceAtLeast(0) else 0L
        val todays = sessionsOn(p, today())
        return JSONObject().put("day_started", started).put("expired", started && !unlimited && remaining <= 0)
            .put("remaining", remaining).put("quiz_minutes", minutes)
            .put("today_best", todays.maxOfOrNull { it.optInt("level") } ?: 0)
            .put("today_count", todays.size).put("quiz_unlimited", unlimited)
    }

    private fun usedToday(p: Profile): Long {
        if (p.usedDay != today()) { p.usedDay = today(); p.usedMs = 0 }
        return p.usedMs
    }

    // ── Sync ─────────────────────────────────────────────────────
    private fun sync(a: Account, b: JSONObject): JSONObject {
        requireVip(a, "VIP 已过期")
        val p = profileOf(a, b.optInt("profile_id"))
        var syncedSessions = 0
        for (s in objects(b.optJSONArray("game_sessions"))) {
            val start = s.optLong("start_time")
            if (start <= 0 || p.sessions.any { it.optLong("start_time") == start }) continue
            val end = s.optLong("end_time")
            val total = s.optInt("total_questions")
            val secs = if (end > start) (end - start) / 1000.0 else 0.0
            val wq = when (val w = s.opt("wrong_questions")) {
                is JSONArray -> w
                is String -> runCatching { JSONArray(w) }.getOrElse { JSONArray() }
                else -> JSONArray()
            }
            p.sessions.add(JSONObject().put("q_type", s.optString("q_type", "mixed"))
                .put("level", s.optInt("level_reached")).put("total_questions", total)
                .put("correct_count", s.optInt("correct_count")).put("wrong_questions", wq)
                .put("status", s.optString("status", "done")).put("start_time", start).put("end_time", end)
                .put("session_total_time", secs).put("avg_time_per_question", if (total > 0) secs / total else 0.0))
            syncedSessions++
        }
        var syncedWrong = 0
        for (w in objects(b.optJSONArray("wrong_history"))) {
            val expr = w.optString("expr")
            if (expr.isEmpty()) continue
            val old = p.wrong[expr]
            // The newer last_wrong wins the counts; timing samples are merged either way.
            val row = if (old == null || w.optLong("last_wrong") > old.optLong("last_wrong")) {
                JSONObject().put("expr", expr).put("ans", w.optInt("ans")).put("q_type", w.optString("q_type", "m"))
                    .put("wrong_count", w.optInt("wrong_count")).put("total_count", w.optInt("total_count"))
                    .put("last_wrong", w.optLong("last_wrong"))
            } else JSONObject(old.toString())
            row.put("ms_json", mergeMs(old?.optString("ms_json") ?: "[]", w.optString("ms_json", "[]")))
            if (old == null || row.toString() != old.toString()) { p.wrong[expr] = row; syncedWrong++ }
        }
        b.optJSONObject("settings")?.let { mergeSettings(p, it) }
        val settings = JSONObject(p.settings.toString()).put("app_used_seconds", usedToday(p) / 1000)
        return JSONObject().put("synced_sessions", syncedSessions).put("synced_wrong", syncedWrong)
            .put("cloud_wrong_history", JSONArray(p.wrong.values))
            .put("cloud_game_sessions", JSONArray(p.sessions)).put("cloud_settings", settings)
    }

    private fun mergeSettings(p: Profile, inc: JSONObject) {
        val s = p.settings
        if (inc.has("level") && inc.optLong("level_updated_at") >= s.optLong("level_updated_at")) {
            s.put("level", inc.optInt("level", -1).takeIf { it in 1..5 } ?: JSONObject.NULL)
            s.put("level_updated_at", inc.optLong("level_updated_at"))
        }
        for (k in listOf("quiz_minutes", "app_minutes", "quiz_base_minutes")) {
            if (inc.optInt(k) > 0) s.put(k, inc.optInt(k))
        }
        if (inc.optString("quiz_type").isNotEmpty()) s.put("quiz_type", inc.optString("quiz_type"))
        if (inc.optLong("day_start") > s.optLong("day_start")) s.put("day_start", inc.optLong("day_start"))
        if (inc.has("no_settings_pin")) s.put("no_settings_pin", if (flag(inc.opt("no_settings_pin"))) 1 else 0)
        for (k in listOf("quiz_unlimited", "app_unlimited")) if (inc.has(k)) s.put(k, flag(inc.opt(k)))
        if (inc.has("app_used_seconds")) {
            p.usedMs = maxOf(usedToday(p), inc.optLong("app_used_seconds") * 1000)
        }
    }

    // ── Report ───────────────────────────────────────────────────
    private fun report(a: Account, profileId: Int): JSONObject {
        requireVip(a, "报告为 VIP 功能", JSONObject().put("ok", false))
        val p = profileOf(a, profileId)
        fun acc(c: Int, n: Int) = if (n == 0) 0.0 else Math.round(c * 1000.0 / n) / 10.0
        val td = sessionsOn(p, today())
        val qs = td.sumOf { it.optInt("total_questions") }
        val cs = td.sumOf { it.optInt("correct_count") }
        val today = JSONObject().put("cnt", td.size).put("questions", qs).put("correct", cs)
            .put("wrong", qs - cs).put("accuracy", acc(cs, qs))
            .put("minutes", Math.round(td.sumOf { it.optDouble("session_total_time") } / 6.0) / 10.0)
        val week = JSONArray()
        for (back in 6 downTo 0) {
            val d = today().minusDays(back.toLong())
            val ds = sessionsOn(p, d)
            val n = ds.sumOf { it.optInt("total_questions") }
            week.put(JSONObject().put("date", d.toString()).put("questions", n)
                .put("accuracy", acc(ds.sumOf { it.optInt("correct_count") }, n)))
        }
        val wrong = JSONArray()
        p.wrong.values.filter { it.optInt("wrong_count") > 0 }.sortedByDescending { it.optInt("wrong_count") }
            .take(10).forEach {
                wrong.put(JSONObject().put("expr", it.optString("expr")).put("wrong_count", it.optInt("wrong_count")))
            }
        val mastery = JSONObject()
        for (k in listOf("master", "fluent", "average", "rusty", "novice", "insufficient")) mastery.put(k, JSONArray())
        for (w in p.wrong.values) mastery.getJSONArray(grade(w)).put(w.optString("expr"))
        return ok().put("profile_name", p.nickname).put("today", today).put("week", week)
            .put("wrong", wrong).put("mastery", mastery)
    }

    /** Grades one question from its counts and answer times (3+ of each needed). */
    private fun grade(w: JSONObject): String {
        val total = w.optInt("total_count")
        val ms = runCatching { JSONArray(w.optString("ms_json", "[]")) }.getOrElse { JSONArray() }
        val samples = (0 until ms.length()).mapNotNull { ms.optJSONObject(it)?.optLong("ms") }
            .filter { it in 600..120_000 }.sorted()
        if (total < 3 || samples.size < 3) return "insufficient"
        val acc = (total - w.optInt("wrong_count")).toDouble() / total
        val median = samples[samples.size / 2]
        return when {
            acc >= 0.95 && median <= 2300 -> "master"
            acc >= 0.95 && median <= 3500 -> "fluent"
            acc >= 0.85 && median <= 3500 -> "average"
            acc >= 0.85 || median <= 3500 -> "rusty"
            else -> "novice"
        }
    }

    // ── Rank ─────────────────────────────────────────────────────
    private fun mode(a: Account) = when { a.minor -> "minor"; a.confirmed -> "ranked"; else -> "need_confirm" }

    /** The best run: most levels cleared, earliest first. */
    private fun best(a: Account): LongArray? =
        a.results.values.sortedWith(compareByDescending<LongArray> { it[0] }.thenBy { it[1] }).firstOrNull()

    private fun rank(a: Account, profileId: Int): JSONObject {
        if (profileId > 0) profileOf(a, profileId)
        val mode = mode(a)
        val board = accounts.values.filter { it.confirmed && !it.minor }.mapNotNull { x -> best(x)?.let { x to it } }
            .sortedWith(compareByDescending<Pair<Account, LongArray>> { it.second[0] }.thenBy { it.second[1] })
        val top = JSONArray()
        if (mode == "ranked") board.take(50).forEachIndexed { i, (x, r) ->
            top.put(JSONObject().put("rank", i + 1).put("nickname", profileOf(x, 0).nickname)
                .put("score", r[0] * r[0]).put("cleared", r[0]))
        }
        val out = JSONObject().put("mode", mode).put("top", top)
        val mine = best(a)
        val pos = board.indexOfFirst { it.first === a }
        out.put("my_rank", if (mode == "ranked" && pos >= 0) pos + 1 else JSONObject.NULL)
        if (mine != null) {
            val at = Instant.ofEpochMilli(mine[1]).atZone(ZoneId.systemDefault())
            out.put("my_best", JSONObject().put("cleared", mine[0]).put("score", mine[0] * mine[0])
                .put("at", DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").format(at)))
            // The band is the share of players (minors included) who cleared more, rounded up.
            val all = accounts.values.mapNotNull { best(it)?.get(0) }
            val pct = maxOf(1, Math.ceil(100.0 * all.count { it > mine[0] } / all.size).toInt())
            out.put("band", "前 ${listOf(1, 5, 10, 20, 30, 50, 100).first { pct <= it }}%")
        }
        return out
    }

    // ── Helpers ──────────────────────────────────────────────────
    private fun ok() = JSONObject().put("ok", true)
    private fun norm(email: String) = email.trim().lowercase()
    private fun hex() = ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
    private fun day(ms: Long): LocalDate = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate()
    private fun today() = day(now())
    private fun sessionsOn(p: Profile, d: LocalDate) = p.sessions.filter { day(it.optLong("start_time")) == d }
    private fun objects(a: JSONArray?) = (0 until (a?.length() ?: 0)).mapNotNull { a!!.optJSONObject(it) }
    private fun flag(v: Any?) = v == true || (v is Number && v.toInt() != 0) || v == "true" || v == "1"

    private fun checkEmail(email: String) {
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) throw Fail(400, "邮箱格式不正确")
    }

    private fun checkPin(pin: String) {
        if (pin.length !in 10..24) throw Fail(400, "密码长度须为 10-24 位")
    }

    private fun nickname(b: JSONObject): String =
        b.optString("nickname").trim().ifEmpty { throw Fail(400, "昵称不能为空") }

    private fun mergeMs(a: String, b: String): String {
        val out = JSONArray()
        val seen = HashSet<String>()
        for (s in listOf(a, b)) {
            val arr = runCatching { JSONArray(s) }.getOrElse { JSONArray() }
            for (i in 0 until arr.length()) if (seen.add(arr.get(i).toString())) out.put(arr.get(i))
        }
        return out.toString()
    }

    private companion object {
        const val MAX_PROFILES = 3
        const val HOLD_MS = 30_000L
        val PACKAGES = setOf("month", "halfyear", "year", "lifetime")
    }
}

/** Starts the stand-in (optional port argument), prints its URL and blocks. */
fun main(args: Array<String>) {
    val stub = CloudStub().start(args.firstOrNull()?.toIntOrNull() ?: 0)
    println("CloudStub listening on ${stub.url}")
    Thread.currentThread().join()
}
