/*
 * Exposes one private SharedPreferences file as typed properties for a math quiz app, covering
 * sign-in, cloud flags, quiz and app time limits, and training options. Many keys go through pk,
 * which appends the current profile id, so changing currentProfileId switches which stored values
 * those properties read and write; migrateProfilePrefs copies such keys from one id to another.
 * The quiz limit is wall-clock time since dayStart, while the app limit sums foreground seconds
 * recorded by paired startAppTimer and stopAppTimer calls. All writes use apply, and the four
 * plain Boolean vars live only in memory.
 */
package com.dorberix

import android.content.Context
import android.content.SharedPreferences

class SettingsManager(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("math_quiz_settings", Context.MODE_PRIVATE)

    /**
     * Runs on every construction and deletes any stored auth_pin value, leaving other keys
     * untouched.
     */
    init {
        // 移除已存的 auth_pin
        if (prefs.contains("auth_pin")) prefs.edit().remove("auth_pin").apply()
    }

    var noSettingsPin: Boolean
        get() = prefs.getBoolean("no_settings_pin", false)
        set(v) = prefs.edit().putBoolean("no_settings_pin", v).apply()
    /**
     * These flags are not persisted, so each new SettingsManager starts with all four false.
     */
    var settingsDirty: Boolean = false
    var sessionUnlocked: Boolean = false
    var pendingReLogin: Boolean = false
    var settingsAuthed: Boolean = false

    // ─── Device ───────────────────────────────────────────────
    var deviceId: String
        get() = prefs.getString("cloud_device_id", "") ?: ""
        set(v) = prefs.edit().putString("cloud_device_id", v).apply()
    var cloudSyncEnabled: Boolean
        get() = prefs.getBoolean("cloud_sync_enabled", false)
        set(v) = prefs.edit().putBoolean("cloud_sync_enabled", v).apply()
    // 游客模式
    var isGuest: Boolean
        get() = prefs.getBoolean("is_guest", false)
        set(v) = prefs.edit().putBoolean("is_guest", v).apply()
    /**
     * True only with a non-empty token and the stored VIP flag together.
     */
    val isCloudData: Boolean
        get() = isLoggedIn && isVip
    // 游客注册提示是否已显示过
    var guestRegPromptShown: Boolean
        get() = prefs.getBoolean("guest_reg_prompt_shown", false)
        set(v) = prefs.edit().putBoolean("guest_reg_prompt_shown", v).apply()
    // 隐私政策与用户协议是否已同意过
    var privacyAgreed: Boolean
        get() = prefs.getBoolean("privacy_agreed", false)
        set(v) = prefs.edit().putBoolean("privacy_agreed", v).apply()

    // ─── Auth ─────────────────────────────────────────────────
    var authEmail: String?
        get() = prefs.getString("auth_email", null)
        set(v) = prefs.edit().putString("auth_email", v).apply()
    var authToken: String?
        get() = prefs.getString("auth_token", null)
        set(v) = prefs.edit().putString("auth_token", v).apply()
    /**
     * -1 is both the default and the value logout writes, meaning no signed-in user.
     */
    var userId: Int
        get() = prefs.getInt("auth_user_id", -1)
        set(v) = prefs.edit().putInt("auth_user_id", v).apply()
    val isLoggedIn: Boolean get() = !authToken.isNullOrEmpty()
    var isVip: Boolean
        get() = prefs.getBoolean("auth_is_vip", false)
        set(v) = prefs.edit().putBoolean("auth_is_vip", v).apply()
    var vipExpires: String?
        get() = prefs.getString("auth_vip_expires", null)
        set(v) = prefs.edit().putString("auth_vip_expires", v).apply()
    var lastSyncTime: Long
        get() = prefs.getLong("last_sync_time", 0)
        set(v) = prefs.edit().putLong("last_sync_time", v).apply()

    /**
     * Writing null through putString removes the key, so isLoggedIn turns false once authToken is
     * cleared.
     */
    fun logout() {
        authEmail = null
        authToken = null
        userId = -1
        isVip = false
        vipExpires = null
        // 退出登录后回到默认 profile 1
        currentProfileId = 1
        // 清理当前 profile 下的计时数据
        prefs.edit()
            .remove(pk("day_start"))
            .remove(pk("quiz_base_minutes"))
            .remove(pk("app_used_seconds"))
            .remove(pk("app_used_date"))
            .remove(pk("app_last_resume_ms"))
            .apply()
    }

    /**
     * Behaves like logout but writes the previously stored email back afterwards.
     */
    fun clearExpiredAuth() {
        val email = authEmail; logout(); authEmail = email
    }

    // ─── Current profile ──────────────────────────────────────
    var currentProfileId: Int
        get() = prefs.getInt("current_profile_id", 1)
        set(v) = prefs.edit().putInt("current_profile_id", v).apply()

    // 把旧 profile(oldId) 下的所有 pk(oldId) key 复制一份到 newId（仅当新 key 不存在）
    fun migrateProfilePrefs(oldId: Int, newId: Int) {
        // Rejects non-positive ids and copying a profile onto itself.
        if (oldId <= 0 || newId <= 0 || oldId == newId) return
        // With oldId 3 and newId 7, "eye_theme_3" becomes "eye_theme_7".
        val suffix = "_" + oldId  // 旧 key 以 _{oldId} 结尾
        val all = prefs.all
        val ed = prefs.edit()
        for ((k, v) in all) {
            if (!k.endsWith(suffix)) continue
            val newKey = k.removeSuffix(suffix) + "_" + newId
            // Existing target keys are never overwritten; the check reads saved prefs, not this
            // pending editor.
            if (prefs.contains(newKey)) continue
            // Values of other types, such as string sets, are skipped.
            when (v) {
                is Int -> ed.putInt(newKey, v)
                is Long -> ed.putLong(newKey, v)
                is Boolean -> ed.putBoolean(newKey, v)
                is String -> ed.putString(newKey, v)
                is Float -> ed.putFloat(newKey, v)
                else -> {}
            }
        }
        // One batched write; the old keys stay in place.
        ed.apply()
    }

    /**
     * Reads currentProfileId on every call, so "quiz_minutes" under profile 2 is stored as
     * "quiz_minutes_2".
     */
    private fun pk(key: String) = "${key}_${currentProfileId}"

    // ─── Quiz ─────────────────────────────────────────────────
    var quizType: String
        get() = prefs.getString("quiz_type", "mixed") ?: "mixed"
        set(v) = prefs.edit().putString("quiz_type", v).apply()
    var eyeTheme: String
        get() = prefs.getString(pk("eye_theme"), "bean") ?: "bean"
        set(v) = prefs.edit().putString(pk("eye_theme"), v).apply()
    var quizMinutes: Int
        get() = prefs.getInt(pk("quiz_minutes"), DEFAULT_QUIZ_MINUTES)
        set(v) = prefs.edit().putInt(pk("quiz_minutes"), v).apply()

    // 当天的基准分钟数（只在调大时更新）；未设置时取 quizMinutes
    var quizBaseMinutes: Int
        get() = prefs.getInt(pk("quiz_base_minutes"), quizMinutes)
        set(v) = prefs.edit().putInt(pk("quiz_base_minutes"), v).apply()

    // 修改每日答题时间：调大时若今日已用完，则把起始时刻设为 base 分钟前，使剩余时间为新增的分钟
    fun updateQuizMinutes(newMinutes: Int) {
        // Unchanged values return early, so neither dayStart nor the base moves.
        if (newMinutes == quizMinutes) return
        val base = quizBaseMinutes
        val now = System.currentTimeMillis()
        // 调大：若今日已用完，则把起始时刻设为 base 分钟前
        if (newMinutes > base && isQuizExpired) {
            // With base 10 and a new limit of 15, elapsed becomes 600 s against a 900 s quota,
            // leaving 300 s, i.e. the 5 added minutes.
            dayStart = now - base * 60_000L
        }
        // 调大后更新当天基准；调小不重置基准（quiz_base_minutes 已存的更大值保持不变）
        if (newMinutes > base) {
            quizBaseMinutes = newMinutes
        }
        // Always stored last, so the expiry check above still used the old limit.
        quizMinutes = newMinutes
    }
    var quizUnlimited: Boolean
        get() = prefs.getBoolean(pk("quiz_unlimited"), false)
        set(v) = prefs.edit().putBoolean(pk("quiz_unlimited"), v).apply()

    // ─── Level (1-5) or unset ────────────────────────────────
    var level: Int?
        get() { val v = prefs.getInt(pk("level"), -1); return if (v in 1..5) v else null }
        set(v) = prefs.edit().putInt(pk("level"), v ?: -1).apply()

    var ageGroup: String?
        get() = prefs.getString(pk("age_group"), null)
        set(v) = prefs.edit().putString(pk("age_group"), v).apply()

    var levelUpdatedAt: Long  // 时间戳（ms）
        get() = prefs.getLong(pk("level_updated_at"), 0L)
        set(v) = prefs.edit().putLong(pk("level_updated_at"), v).apply()

    // ─── Train 训练模式 ───────────────────────────────────────
    var trainModule: Int
        get() = prefs.getInt("train_module", 2)
        set(v) = prefs.edit().putInt("train_module", v).apply()
    var trainAddModule: Int
        get() = prefs.getInt("train_add_module", 2)
        set(v) = prefs.edit().putInt("train_add_module", v).apply()
    var trainOp: Int
        get() = prefs.getInt("train_op", 0)
        set(v) = prefs.edit().putInt("train_op", v).apply()
    var trainOrder: Int
        get() = prefs.getInt("train_order", 0)
        set(v) = prefs.edit().putInt("train_order", v).apply()
    // 加/乘内容开关（两个都 off 时按都 on 处理）
    var smartContentAdd: Boolean
        get() = prefs.getBoolean("smart_content_add", true)
        set(v) = prefs.edit().putBoolean("smart_content_add", v).apply()
    var smartContentMul: Boolean
        get() = prefs.getBoolean("smart_content_mul", true)
        set(v) = prefs.edit().putBoolean("smart_content_mul", v).apply()

    // 有效范围：两个都 off → 都 on
    val effectiveSmartContent: SmartContent get() {
        val a = smartContentAdd
        val m = smartContentMul
        return if (!a && !m) SmartContent(true, true) else SmartContent(a, m)
    }

    /**
     * A both-off request returns before writing, so the stored pair keeps its previous values.
     */
    fun setSmartContent(add: Boolean, mul: Boolean) {
        if (!add && !mul) return  // 至少开一个
        smartContentAdd = add
        smartContentMul = mul
    }

    // ─── App timer ───────────────────────────────────────────
    var appMinutes: Int
        get() = prefs.getInt(pk("app_minutes"), DEFAULT_APP_MINUTES)
        set(v) = prefs.edit().putInt(pk("app_minutes"), v).apply()
    var appUnlimited: Boolean
        get() = prefs.getBoolean(pk("app_unlimited"), false)
        set(v) = prefs.edit().putBoolean(pk("app_unlimited"), v).apply()
    /**
     * Start of the quiz day in ms; 0 or a timestamp from another day means today's quiz time has
     * not started.
     */
    var dayStart: Long
        get() = prefs.getLong(pk("day_start"), 0L)
        set(v) = prefs.edit().putLong(pk("day_start"), v).apply()
    // 每日应用前台累计用时（秒），新一天清零
    var appUsedSeconds: Long
        get() = prefs.getLong(pk("app_used_seconds"), 0L)
        set(v) = prefs.edit().putLong(pk("app_used_seconds"), v).apply()
    var appUsedDate: Long
        get() = prefs.getLong(pk("app_used_date"), 0L)
        set(v) = prefs.edit().putLong(pk("app_used_date"), v).apply()
    var appLastResumeMs: Long  // 最近一次进入前台的时刻（ms），退出时据此累计 used；0=未在计时
        get() = prefs.getLong(pk("app_last_resume_ms"), 0L)
        set(v) = prefs.edit().putLong(pk("app_last_resume_ms"), v).apply()

    // 进入前台：若新一天则清零；记下本次恢复时刻
    fun startAppTimer() {
        val now = System.currentTimeMillis()
        // An unset or stale date resets the used seconds and starts a new day at now.
        if (appUsedDate == 0L || !isSameDay(appUsedDate)) { appUsedSeconds = 0; appUsedDate = now }
        appLastResumeMs = now
    }
    // 退出前台：把本段前台时长累加进 used，并清恢复时刻（不清零）
    fun stopAppTimer() {
        val now = System.currentTimeMillis(); val last = appLastResumeMs
        // Truncates to whole seconds, so a 2.9 s segment adds 2.
        if (last > 0) { val dur = (now - last) / 1000; if (dur > 0) appUsedSeconds += dur }
        // Resetting to 0 makes a second stop without a start add nothing.
        appLastResumeMs = 0
    }
    /**
     * Compares the day of year and year of ts with now in the default time zone.
     */
    fun isSameDay(ts: Long): Boolean {
        val d = java.util.Calendar.getInstance().apply { timeInMillis = ts }
        val n = java.util.Calendar.getInstance()
        return d.get(java.util.Calendar.DAY_OF_YEAR) == n.get(java.util.Calendar.DAY_OF_YEAR) && d.get(java.util.Calendar.YEAR) == n.get(java.util.Calendar.YEAR)
    }

    val isQuizExpired: Boolean
        get() {
            if (quizUnlimited) return false
            // A missing or previous-day start counts as not expired, so a new day is never
            // blocked.
            if (dayStart == 0L || !isSameDay(dayStart)) return false
            // 已用整秒数超过额度才算用完
            return (System.currentTimeMillis() - dayStart) / 1000 > quizMinutes * 60L
        }
    val isAppExpired: Boolean
        get() {
            if (appUnlimited) return false
            if (appUsedDate == 0L || !isSameDay(appUsedDate)) return false
            // Goes through appRemaining, so a still-running foreground segment counts.
            return appRemaining() <= 0.0
        }
    fun quizRemaining(): Double {
        // Unlimited returns the full quota in seconds, not Double.MAX_VALUE as appRemaining does.
        if (quizUnlimited) return quizMinutes * 60.0
        if (dayStart == 0L || !isSameDay(dayStart)) return quizMinutes * 60.0
        // With 10 minutes and 250 s elapsed, returns 350.0; past the quota it stays at 0.0.
        return (quizMinutes * 60.0 - (System.currentTimeMillis() - dayStart) / 1000.0).coerceAtLeast(0.0)
    }
    fun appRemaining(): Double {
        if (appUnlimited) return Double.MAX_VALUE
        if (appUsedDate == 0L || !isSameDay(appUsedDate)) return appMinutes * 60.0
        // 累计用时 + 当前未落盘的前台段
        var used = appUsedSeconds.toDouble()
        val last = appLastResumeMs
        // Uses fractional seconds here, unlike the truncation in stopAppTimer.
        if (last > 0) used += (System.currentTimeMillis() - last) / 1000.0
        return (appMinutes * 60.0 - used).coerceAtLeast(0.0)
    }
    // 增加应用时长（上限 120 分钟），并关闭无限制
    fun extendApp(minutes: Int) {
        // 100 plus 30 gives 120; a limit already above 120 is lowered to 120.
        appMinutes = (appMinutes + minutes).coerceAtMost(120); appUnlimited = false
    }

    // ─── Cloud ────────────────────────────────────────────────
    var cloudUrl: String
        get() = prefs.getString("cloud_url", CLOUD_URL) ?: CLOUD_URL
        set(v) = prefs.edit().putString("cloud_url", v).apply()
    val needsLogin: Boolean get() = false

    /**
     * The minute defaults apply whenever the current profile has no stored value.
     */
    companion object {
        const val CLOUD_URL = "https://sync.example"
        const val DEFAULT_QUIZ_MINUTES = 10
        const val DEFAULT_APP_MINUTES = 30
    }
}
