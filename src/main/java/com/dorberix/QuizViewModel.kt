/*
 * Drives the app's quiz screens from one Android view model. Each mode's state is exposed as a
 * StateFlow: the home daily budget, the levelled game, training, the ability test, smart practice,
 * wrong-answer review, records and ranking. The UI calls methods here to start a mode and submit
 * answers, and answers and sessions go to the local repository. Account-bound work goes through
 * the API client with the token held in settings: batch sync, a ten-second device heartbeat, VIP
 * status, payments, reports and profiles. A syncing flag plus a pending flag keep sync runs one at
 * a time, and an unauthorized reply stops the heartbeat and raises authExpired, which blocks sync
 * and new heartbeats until resetAuthExpired. Most data is keyed by the current profile id, so
 * switching profiles resets the practice and home states and reloads data for the new id.
 */
package com.dorberix

import android.app.Activity
import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dorberix.data.GameSession
import com.dorberix.data.Profile
import com.dorberix.data.QuizRepository
import com.dorberix.engine.DailySessionResolver
import com.dorberix.engine.MasteryReport
import com.dorberix.engine.PracticeContent
import com.dorberix.engine.Question
import com.dorberix.engine.genLevel
import com.dorberix.engine.genTestAdd
import com.dorberix.engine.genTestAddSub
import com.dorberix.engine.genTestDiv
import com.dorberix.engine.genTestMixed
import com.dorberix.engine.genTestMul
import com.dorberix.engine.genTestSub
import com.dorberix.engine.genTraining
import com.dorberix.engine.lvLimit
import com.dorberix.engine.makeAdd
import com.dorberix.engine.makeDiv
import com.dorberix.engine.makeMul
import com.dorberix.engine.makeSub
import com.dorberix.engine.resolveAgeGroup
import com.dorberix.net.ApiClient
import com.dorberix.net.CloudSettings
import com.dorberix.net.ReportResult
import com.dorberix.pay.HuaweiIapLaunch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import kotlin.random.Random

class QuizViewModel(application: Application) : AndroidViewModel(application) {
    val repo = (application as QuizApplication).repository

    // VIP 状态变更时递增，通知界面刷新
    private val _vipTick = MutableStateFlow(0)
    /**
     * The counter has no meaning beyond change. Each publishVipChange raises it by one (0→1→2), so
     * collectors get a fresh value even when the VIP flag itself ends up the same, which a
     * StateFlow of the flag alone would not re-emit.
     */
    val vipTick: StateFlow<Int> = _vipTick.asStateFlow()
    fun publishVipChange() { _vipTick.value = _vipTick.value + 1 }

    // 当前个人资料
    val currentProfileId: Int get() = settings.currentProfileId
    /**
     * Same id as currentProfileId, widened to Long. Repository calls take this form, while
     * apiClient calls pass settings.currentProfileId as an Int.
     */
    internal fun pid(): Long = settings.currentProfileId.toLong()

    // 最近一次 DailySessionResolver 结果及其时间，作为 resolve 的兜底锚点
    internal var lastGoodSession: DailySessionResolver.State? = null
    /**
     * Holds the requestedAt of the status request that produced lastGoodSession, not the time the
     * reply arrived. Both are passed to DailySessionResolver.resolve and are reset together by
     * clearDailySessionAnchor.
     */
    internal var lastGoodSessionAt: Long = 0L

    internal val _homeState = MutableStateFlow(HomeState())
    val homeState: StateFlow<HomeState> = _homeState.asStateFlow()

    internal val _gameState = MutableStateFlow(GameState())
    val gameState: StateFlow<GameState> = _gameState.asStateFlow()

    private val _trainState = MutableStateFlow(TrainState())
    val trainState: StateFlow<TrainState> = _trainState.asStateFlow()

    // 智能练习（分年龄+隔天去重）
    private val _smartState = MutableStateFlow(SmartState())
    val smartState: StateFlow<SmartState> = _smartState.asStateFlow()
    // 智能练习当前题型
    private var smartQType: String = "mul"

    // 偏好在 SettingsManager 中持久化
    internal val settings = (application as QuizApplication).settings

    // 训练页选择（运算/模块/顺序）
    private val _trainOp = MutableStateFlow(settings.trainOp)
    val trainOp: StateFlow<Int> = _trainOp.asStateFlow()
    /**
     * Add and multiplication keep separate saved modules, so the starting module is read from the
     * key that matches the saved op (0 = add). setTrainOp and setTrainSelection follow the same
     * split.
     */
    private val _trainModule = MutableStateFlow(
        if (settings.trainOp == 0) settings.trainAddModule else settings.trainModule
    )
    val trainModule: StateFlow<Int> = _trainModule.asStateFlow()
    private val _trainOrder = MutableStateFlow(settings.trainOrder)
    val trainOrder: StateFlow<Int> = _trainOrder.asStateFlow()

    /**
     * Refuses an op whose content is disabled in effectiveSmartContent (0 needs add, 1 needs mul)
     * and ignores a repeat of the current op. On a real change it persists the op and loads that
     * op's own saved module, leaving the order untouched.
     */
    fun setTrainOp(op: Int) {
        val caps = settings.effectiveSmartContent
        if (op == 0 && !caps.add) return
        if (op == 1 && !caps.mul) return
        if (_trainOp.value == op) return
        _trainOp.value = op
        settings.trainOp = op
        _trainModule.value = if (op == 0) settings.trainAddModule else settings.trainModule
    }

    /**
     * Lists the selectable ops in fixed order, add (0) before mul (1), and returns an empty list
     * when both are disabled. It uses the same capability checks as setTrainOp, so every listed op
     * is one that setTrainOp accepts.
     */
    fun getTrainOpsVisible(): List<Int> {
        val caps = settings.effectiveSmartContent
        val list = mutableListOf<Int>()
        if (caps.add) list.add(0)
        if (caps.mul) list.add(1)
        return list
    }

    /**
     * The module is stored under the key of the op active at call time, so call setTrainOp first
     * when changing both. The order is shared by both ops.
     */
    fun setTrainSelection(module: Int, order: Int) {
        _trainModule.value = module
        _trainOrder.value = order
        if (_trainOp.value == 0) settings.trainAddModule = module else settings.trainModule = module
        settings.trainOrder = order
    }

    private val _testState = MutableStateFlow(TestState())
    val testState: StateFlow<TestState> = _testState.asStateFlow()

    // Review state (错题复习)
    private val _reviewQuestions = MutableStateFlow<List<Question>>(emptyList())
    val reviewQuestions: StateFlow<List<Question>> = _reviewQuestions.asStateFlow()
    private val _reviewRates = MutableStateFlow<Map<String, Double>>(emptyMap())
    val reviewRates: StateFlow<Map<String, Double>> = _reviewRates.asStateFlow()

    // Records
    private val _records = MutableStateFlow<List<GameSession>>(emptyList())
    val records: StateFlow<List<GameSession>> = _records.asStateFlow()

    // Cloud sync (VIP only)
    internal val apiClient: ApiClient = (application as QuizApplication).apiClient

    /**
     * Idle until a sync starts, or again after resetSyncState. In Success, sessions and wrong are
     * the counts the server reports as synced, and downloaded is the number of cloud items merged
     * into the local store.
     */
    sealed class SyncState {
        object Idle : SyncState()
        object Syncing : SyncState()
        data class Success(val sessions: Int, val wrong: Int, val downloaded: Int = 0, val noChange: Boolean = false) : SyncState()
        data class Error(val message: String) : SyncState()
    }

    private val _syncState = MutableStateFlow<SyncState>(SyncState.Idle)
    val syncState: StateFlow<SyncState> = _syncState.asStateFlow()

    // 鉴权过期事件，由界面统一处理重新登录
    private val _authExpired = MutableStateFlow(false)
    val authExpired: StateFlow<Boolean> = _authExpired.asStateFlow()

    // 心跳返回 blocked 时置 true；blockInfo=(占用的 profile_id, 昵称)
    private val _heartbeatBlocked = MutableStateFlow(false)
    val heartbeatBlocked: StateFlow<Boolean> = _heartbeatBlocked.asStateFlow()
    private val _heartbeatBlockInfo = MutableStateFlow<Pair<Int, String>?>(null)
    val heartbeatBlockInfo: StateFlow<Pair<Int, String>?> = _heartbeatBlockInfo.asStateFlow()
    /**
     * syncing marks a doSync in flight. syncPending records that performSync was called meanwhile,
     * so any number of such calls lead to exactly one more run once the current one ends.
     */
    private var syncing = false
    private var syncPending = false

    // 掌握度报告
    private val _masteryState = MutableStateFlow<MasteryReport?>(null)
    val masteryState: StateFlow<MasteryReport?> = _masteryState.asStateFlow()

    /**
     * The client gets the stored token before any request. Its auth-expired callback is routed to
     * onUnauthorized, so expiry reported by the client also stops the heartbeat. loadRecords here
     * reads only the local repository.
     */
    init {
        apiClient.authToken = settings.authToken
        // 鉴权过期统一处理：停心跳 + 置全局事件
        apiClient.onAuthExpired = { onUnauthorized() }
        loadRecords()
    }

    /**
     * While authExpired is true, ensureSyncable, doSync and startHeartbeat all refuse to run,
     * until resetAuthExpired clears it.
     */
    private fun onUnauthorized() {
        stopHeartbeat()
        _authExpired.value = true
    }

    fun resetAuthExpired() { _authExpired.value = false }

    // token 易变，请求前同步到 client
    private fun syncToken() { apiClient.authToken = settings.authToken }

    /**
     * Clears the token on the client only and drops the daily-session anchor, so a later resolve
     * does not fall back on this session's last result. The home state returns to defaults.
     */
    fun onLogout() {
        apiClient.authToken = null
        stopHeartbeat()
        clearDailySessionAnchor()
        _homeState.value = HomeState()
    }

    // 手动同步：不满足条件时给出提示
    fun syncToCloud() {
        if (!ensureSyncable(ifFromButton = true)) return
        performSync()
    }

    // 自动同步：不满足条件时静默跳过
    fun autoSyncToCloud() {
        if (!ensureSyncable(ifFromButton = false)) return
        performSync()
    }

    // 同步前置校验。手动按钮（ifFromButton=true）给明确提示；自动触发则静默。返回 true 才发起同步。
    private fun ensureSyncable(ifFromButton: Boolean): Boolean {
        // Checks run in a fixed order: guest, expired login, missing token, then non-VIP. The
        // first failure decides the message, so a guest without a token sees only the guest
        // message.
        if (settings.isGuest) {
            if (ifFromButton) _syncState.value = SyncState.Error("游客模式，登录后可用")
            return false
        }
        if (_authExpired.value) {
            if (ifFromButton) _syncState.value = SyncState.Error(ApiClient.MSG_AUTH_EXPIRED)
            return false
        }
        if (settings.authToken.isNullOrEmpty()) {
            if (ifFromButton) _syncState.value = SyncState.Error("请先登录账号")
            return false
        }
        if (!settings.isVip) {
            if (ifFromButton) _syncState.value = SyncState.Error("云端同步为 VIP 功能")
            return false
        }
        return true
    }

    /**
     * While a sync is in flight, a call only sets syncPending, and doSync's finally block calls
     * performSync once more. Three calls during one sync therefore lead to a single follow-up run.
     */
    fun performSync() {
        if (syncing) { syncPending = true; return }
        viewModelScope.launch { doSync() }
    }

    // 与 performSync 共用 syncing 互斥：被占则最多等 4 秒，再最多尝试 3 次；仍失败返回 false
    suspend fun refreshSettingsFromCloud(): Boolean {
        // Needs a non-guest account with an email. Unlike syncToCloud there is no VIP check, and
        // doSync is called directly. The wait loop polls every 100 ms, at most 40 times, and each
        // retry is skipped while another run still holds the flag.
        if (settings.isGuest || settings.authEmail.isNullOrEmpty()) return false
        var waited = 0
        while (syncing && waited < 4000) { delay(100); waited += 100 }
        repeat(3) {
            // doSync returns false on its own guards and on any failed or thrown sync, so another
            // attempt follows after 400 ms. A success returns at once, without the trailing delay.
            if (!syncing && doSync()) return true
            delay(400)
        }
        return false
    }

    // 返回是否同步成功
    private suspend fun doSync(): Boolean {
        // For callers that bypass performSync, this flag test is the only guard against overlap.
        // The token, guest and expiry checks repeat those in ensureSyncable, but doSync itself
        // never checks VIP.
        if (syncing) return false
        if (settings.authToken.isNullOrEmpty() || settings.isGuest) return false
        if (_authExpired.value) return false
        // Set before the try, so the finally block releases it whether the sync succeeds, fails or
        // throws.
        syncing = true
        var ok = false
        try {
            _syncState.value = SyncState.Syncing
            // 收集本地数据
            val syncSessions = repo.getSyncGameSessions(pid())
            val syncWrong = repo.getSyncWrongHistory(pid())

            val body = JSONObject()
            val sessionsArray = JSONArray()
            syncSessions.forEach { sessionsArray.put(it) }
            val wrongArray = JSONArray()
            syncWrong.forEach { wrongArray.put(it) }

            body.put("game_sessions", sessionsArray)
            body.put("wrong_history", wrongArray)

            // 设置有本地改动时随同步上传，成功后清除脏标志
            val isDirty = settings.settingsDirty
            // isDirty is read once, before the upload. If it was false here and a setting changes
            // during the request, settingsDirty stays set and that change goes out with the next
            // sync.
            if (isDirty) {
                val settingsJson = JSONObject()
                // When no level is set, JSON null is sent, so the key is present either way.
                settingsJson.put("level", settings.level ?: JSONObject.NULL)
                settingsJson.put("level_updated_at", settings.levelUpdatedAt)
                settingsJson.put("quiz_minutes", settings.quizMinutes)
                settingsJson.put("app_minutes", settings.appMinutes)
                settingsJson.put("quiz_type", settings.quizType)
                settingsJson.put("day_start", settings.dayStart)
                settingsJson.put("quiz_base_minutes", settings.quizBaseMinutes)
                settingsJson.put("app_used_seconds", settings.appUsedSeconds)
                settingsJson.put("no_settings_pin", settings.noSettingsPin)
                settingsJson.put("quiz_unlimited", settings.quizUnlimited)
                settingsJson.put("app_unlimited", settings.appUnlimited)
                body.put("settings", settingsJson)
            }

            // The token is copied again right before the request because settings may have
            // replaced it since the client was last updated.
            syncToken()
            // 按当前 profile 同步
            val result = apiClient.syncBatch(body, settings.currentProfileId)
            if (result.success) {
                // 合并云端数据到本地
                val wrongCount = repo.mergeCloudWrongHistory(pid(), result.cloudWrongHistory)
                val sessionCount = repo.mergeCloudGameSessions(pid(), result.cloudGameSessions)

                // Runs while settingsDirty is still set. The flags just uploaded (noSettingsPin,
                // quizUnlimited, appUnlimited) therefore keep their local values instead of being
                // overwritten by cloud ones in this same pass.
                applyCloudSettings(result.cloudSettings)

                settings.lastSyncTime = System.currentTimeMillis()
                // 清除脏标志
                if (isDirty) settings.settingsDirty = false

                val sessionsSynced = result.syncedSessions + result.syncedWrong
                val itemsUpdated = wrongCount + sessionCount
                // For example, 2 sessions and 1 wrong row uploaded with nothing merged gives
                // Success(2, 1, 0, false). noChange becomes true only when uploaded and merged
                // totals add up to 0.
                _syncState.value = SyncState.Success(result.syncedSessions, result.syncedWrong, itemsUpdated, sessionsSynced + itemsUpdated == 0)
                // Records are reloaded because merged cloud sessions can change the recent list.
                loadRecords()
                ok = true
            } else if (result.vipExpired) {
                // VIP 已到期：本机同步为非 VIP
                settings.isVip = false
                // Lowers VIP locally and bumps vipTick so VIP-gated screens refresh. The dirty
                // flag stays set, since only a successful sync clears it.
                publishVipChange()
                _syncState.value = SyncState.Error("VIP 已过期")
            } else if (result.unauthorized) {
                // onUnauthorized raises authExpired, so later automatic syncs are skipped silently
                // until the flag is reset.
                onUnauthorized()
                _syncState.value = SyncState.Error(ApiClient.MSG_AUTH_EXPIRED)
            } else {
                _syncState.value = SyncState.Error(result.error ?: "同步失败")
            }
        } catch (e: Exception) {
            // Any exception from the repository or the client ends here with its message. ok stays
            // false, so refreshSettingsFromCloud may retry.
            _syncState.value = SyncState.Error("网络错误: " + e.message)
        } finally {
            syncing = false
            // A call that arrived during this run starts a fresh performSync only after syncing is
            // cleared, so it is not turned away by its own flag check.
            if (syncPending) {
                syncPending = false
                performSync()
            }
        }
        return ok
    }

    // 把云端设置合并到本地
    private fun applyCloudSettings(cs: CloudSettings?) {
        // A null payload leaves all local settings untouched.
        if (cs == null) return
        // 等级（带时间戳，较新者生效）
        if (cs.levelUpdatedAt > settings.levelUpdatedAt) {
            // The level and its timestamp are replaced together, and only when the cloud timestamp
            // is strictly newer. Equal timestamps keep the local level.
            settings.level = cs.level
            settings.levelUpdatedAt = cs.levelUpdatedAt
        }
        // 云端有值则采用
        if (cs.quizMinutes > 0) settings.quizMinutes = cs.quizMinutes
        // Zero or negative cloud minute values and an empty quiz type count as absent, so the
        // local values stay.
        if (cs.appMinutes > 0) settings.appMinutes = cs.appMinutes
        if (cs.quizType.isNotEmpty()) settings.quizType = cs.quizType
        // 同一天内取较晚的开始时间、较大的基线
        if (cs.dayStart > 0 && settings.isSameDay(cs.dayStart) && cs.dayStart > settings.dayStart) settings.dayStart = cs.dayStart
        // A larger cloud baseline wins regardless of day. dayStart above only moves forward when
        // the cloud value falls on today and is later than the local one.
        if (cs.quizBaseMinutes > settings.quizBaseMinutes) settings.quizBaseMinutes = cs.quizBaseMinutes
        // App 已用时间：取较大值
        if (cs.appUsedSeconds > settings.appUsedSeconds) {
            // The larger used-seconds count wins: local 600 and cloud 900 gives 900, and
            // appUsedDate is stamped with the current time.
            settings.appUsedSeconds = cs.appUsedSeconds
            settings.appUsedDate = System.currentTimeMillis()
        }
        // 本地有未上传改动（dirty）时保留本地，否则采用云端
        if (!settings.settingsDirty) settings.noSettingsPin = cs.noSettingsPin
        // These three flags follow the cloud only when there are no pending local edits. Otherwise
        // the local values stay until they are uploaded.
        if (!settings.settingsDirty) settings.quizUnlimited = cs.quizUnlimited
        if (!settings.settingsDirty) settings.appUnlimited = cs.appUnlimited
    }

    fun resetSyncState() { _syncState.value = SyncState.Idle }

    // --- Device heartbeat ---
    private var heartbeatJob: Job? = null
    // 立即心跳一次，之后每 10 秒一次
    fun startHeartbeat() {
        // Nothing starts without a token, for guests, after auth expiry, or while a loop is
        // already active, so repeated calls never run two loops.
        if (settings.authToken.isNullOrEmpty()) return
        if (settings.isGuest) return
        if (_authExpired.value) return  // 登录已过期时不发心跳
        if (heartbeatJob?.isActive == true) return
        // 确保 deviceId 已生成
        if (settings.deviceId.isEmpty()) settings.deviceId = UUID.randomUUID().toString()
        // The loop ticks first and then waits, so the first heartbeat goes out at once. Cancelling
        // heartbeatJob or clearing the view model scope ends it.
        heartbeatJob = viewModelScope.launch {
            while (isActive) {
                hbTick()
                delay(10_000)
            }
        }
    }

    private suspend fun hbTick() {
        // deviceId is generated once and persisted, so every heartbeat from this install reports
        // the same id.
        if (settings.deviceId.isEmpty()) settings.deviceId = UUID.randomUUID().toString()
        syncToken()
        // Exactly one branch applies: unauthorized first, then blocked, then the normal reply. The
        // blocked flag is cleared only by a later normal reply.
        val hb = apiClient.heartbeat(settings.deviceId, settings.currentProfileId)
        if (hb.unauthorized) {
            onUnauthorized()
        } else if (hb.blocked) {
            _heartbeatBlocked.value = true
            // Block info is null when the reply names neither a profile id above zero nor a
            // nickname.
            _heartbeatBlockInfo.value = if (hb.profileId > 0 || hb.profileName.isNotEmpty()) Pair(hb.profileId, hb.profileName) else null
        } else {
            _heartbeatBlocked.value = false
            _heartbeatBlockInfo.value = null
            // A negative remaining or an error returns after the block is cleared, leaving the
            // usage counters as they were.
            if (hb.remaining < 0 || hb.error != null) return
            // 云端 app_minutes 为 0 时回退本地
            val serverApp = if (hb.appMinutes > 0) hb.appMinutes else settings.appMinutes
            if (hb.appMinutes > 0 && hb.appMinutes != settings.appMinutes) {
                settings.appMinutes = hb.appMinutes
            }
            // 以云端 remaining 反算已用秒数
            val serverUsedSec = (serverApp * 60 - hb.remaining).toLong().coerceAtLeast(0L)
            settings.appUsedSeconds = serverUsedSec
            settings.appUsedDate = System.currentTimeMillis()
            // The usage date and the resume time are both set to now, so local time tracking
            // continues from the server's figure.
            settings.appLastResumeMs = System.currentTimeMillis()
        }
    }

    /**
     * Sends one extra heartbeat, only while the loop is running. It runs alongside the loop and
     * does not reset the loop's 10-second timer.
     */
    fun heartbeatNow() {
        if (heartbeatJob?.isActive == true) viewModelScope.launch { hbTick() }
    }

    /**
     * Cancelling a null or finished job does nothing. The reference is cleared so a later
     * startHeartbeat can launch a new loop.
     */
    fun stopHeartbeat() {
        heartbeatJob?.cancel()
        heartbeatJob = null
    }

    // --- 掌握度 ---
    fun loadMastery() {
        viewModelScope.launch {
            // VIP users pass -1 as the limit and others 30, the same non-VIP cap used for the
            // review lists.
            _masteryState.value = repo.getMasteryReport(pid(), settings.ageGroup, settings.level, if (settings.isVip) -1 else 30)
        }
    }

    // --- 兑换码兑换 VIP ---
    fun redeemVip(code: String, onResult: (Boolean, String?) -> Unit) {
        // On success VIP is switched on and the server's expiry replaces the local one. On failure
        // VIP is unchanged and the error text goes to onResult.
        viewModelScope.launch {
            apiClient.authToken = settings.authToken
            val (expires, err) = apiClient.redeem(code)
            if (err == null) {
                settings.isVip = true
                settings.vipExpires = expires
                publishVipChange()
                onResult(true, null)
            } else {
                onResult(false, err)
            }
        }
    }

    // --- 支付宝支付：下单拿 orderString → SDK 支付 → 成功后以服务端为准刷新 VIP ---
    fun startAlipayPay(activity: Activity, packageKey: String, onResult: (Boolean, String?) -> Unit) {
        viewModelScope.launch {
            apiClient.authToken = settings.authToken
            // A missing order string ends the flow before any SDK call, and the server's error
            // text is preferred over the fallback message.
            val (orderString, err) = apiClient.createAppPayOrder(packageKey)
            if (orderString == null) {
                onResult(false, err ?: "下单失败，请稍后再试")
                return@launch
            }
            // SDK 支付是阻塞调用，在 IO 线程执行；resultStatus：9000=成功 6001=取消 6002=网络错误 4000=失败
            val result = withContext(Dispatchers.IO) {
                startAlipayPayment(activity, orderString)
            }
            // A null result or an unlisted status falls to the else branch, which shows the SDK's
            // memo text, or a generic message when the memo is blank.
            when (result?.get("resultStatus")) {
                "9000" -> {
                    // 支付成功：先开启 VIP，再从服务端刷新校正
                    settings.isVip = true
                    // refreshVipFromCloud launches its own coroutine, so onResult(true) fires
                    // before the server state arrives. That state may later overwrite the flag set
                    // just above.
                    refreshVipFromCloud()
                    onResult(true, null)
                }
                "6001" -> onResult(false, "已取消支付")
                "4000" -> onResult(false, "订单支付失败，请重试")
                "6002" -> onResult(false, "网络连接出错，请重试")
                else -> onResult(false, result?.get("memo").orEmpty().ifBlank { "支付未完成" })
            }
        }
    }

    // --- 华为 IAP：拉起购买，结果经 onLaunch 回传 ---
    fun startHuaweiIapPay(activity: Activity, packageKey: String, onLaunch: (HuaweiIapLaunch?, String?) -> Unit) {
        // The launch outcome is delivered only through onLaunch; no state in this view model
        // changes here.
        viewModelScope.launch {
            startHuaweiIapPayment(activity, packageKey, onLaunch)
        }
    }

    // 恢复购买（换机/重装后）
    fun restoreHuaweiPurchases(
        activity: Activity,
        onDone: (restored: Int) -> Unit = {},
        onVerifyError: (String) -> Unit = {}
    ) {
        // The view model itself is handed over together with the two callbacks, and both callbacks
        // default to doing nothing.
        viewModelScope.launch {
            restoreHuaweiPurchasesCoroutine(this@QuizViewModel, activity, onDone, onVerifyError)
        }
    }

    fun verifyHuaweiPurchase(activity: Activity, purchaseData: String, dataSignature: String, packageKey: String, onResult: (Boolean, String?) -> Unit) {
        viewModelScope.launch {
            apiClient.authToken = settings.authToken
            // A null token means verification failed, and VIP is left untouched. A non-null token
            // is then used to consume the purchase.
            val (token, err) = apiClient.huaweiPurchaseVerify(purchaseData, dataSignature, packageKey)
            if (token == null) {
                onResult(false, err ?: "支付验证失败，请稍后再试")
                return@launch
            }
            // 服务端已验签开通，再消耗该笔购买；消耗失败只记日志，不影响开通
            val consumed = withContext(Dispatchers.IO) {
                consumeHuaweiPurchase(activity, token)
            }
            if (!consumed) Log.w("HuaweiIap", "consume failed")
            // VIP is switched on whether or not consumption succeeded, then corrected from the
            // server in a separate coroutine.
            settings.isVip = true
            refreshVipFromCloud()
            onResult(true, null)
        }
    }

    // 以服务端状态校正本地 VIP
    fun refreshVipFromCloud() {
        viewModelScope.launch {
            apiClient.authToken = settings.authToken
            if (settings.deviceId.isEmpty()) settings.deviceId = UUID.randomUUID().toString()
            // On error the local VIP flag and expiry stay as they are, but vipTick is bumped in
            // either case.
            val (isVip, vipExpires, err) = apiClient.getVipStatus(settings.deviceId)
            if (err == null) { settings.isVip = isVip; settings.vipExpires = vipExpires }
            publishVipChange()
        }
    }

    fun loadRecords() {
        viewModelScope.launch {
            // VIP users get up to 100 recent sessions, others 30.
            _records.value = repo.getRecentSessions(pid(), if (settings.isVip) 100 else 30)
        }
    }

    // 报告状态：加载 / 需 VIP / 就绪 / 错误
    sealed class ReportState {
        /**
         * The initial state. loadReport also sets it back to Loading before each request.
         */
        object Loading : ReportState()
        object NeedVip : ReportState()
        data class Ready(val data: ReportResult) : ReportState()
        data class Error(val message: String) : ReportState()
    }

    private val _reportState = MutableStateFlow<ReportState>(ReportState.Loading)
    val reportState: StateFlow<ReportState> = _reportState.asStateFlow()

    fun loadReport() {
        viewModelScope.launch {
            _reportState.value = ReportState.Loading
            apiClient.authToken = settings.authToken
            val data = apiClient.getReportData(settings.currentProfileId)
            // Order matters: an unauthorized reply is handled first, then VIP expiry, then
            // success. Anything else shows the server's error or a default message.
            _reportState.value = when {
                data.unauthorized -> { onUnauthorized(); ReportState.Error(ApiClient.MSG_AUTH_EXPIRED) }
                data.vipExpired -> ReportState.NeedVip
                data.ok -> ReportState.Ready(data)
                else -> ReportState.Error(data.error ?: "报告加载失败，请稍后重试")
            }
        }
    }

    fun checkDailySession(s: SettingsManager) {
        // Without a token, or for a guest, the home state comes only from local settings and the
        // repository; no status request is sent.
        if (settings.authToken.isNullOrEmpty() || settings.isGuest) {
            // 离线：不请求云端，按本地 dayStart/quizMinutes 计算剩余
            viewModelScope.launch {
                val dayStarted = s.dayStart > 0 && s.isSameDay(s.dayStart)
                val minutes = s.quizMinutes
                // For example, quizMinutes 20 with a dayStart 5 minutes ago gives 1200 − 300 = 900
                // seconds left. A day not started today yields 0 and is never marked expired.
                val remaining = if (dayStarted) {
                    (minutes * 60.0 - (System.currentTimeMillis() - s.dayStart) / 1000.0).coerceAtLeast(0.0)
                } else 0.0
                // With quizUnlimited the remaining time is Double.MAX_VALUE, and the day never
                // expires.
                _homeState.value = HomeState(
                    dayStarted = dayStarted,
                    expired = dayStarted && !s.quizUnlimited && remaining <= 0.0,
                    remaining = if (s.quizUnlimited) Double.MAX_VALUE else remaining,
                    todayCount = repo.getTodayCount(pid()),
                    todayBest = repo.getTodayBestLevel(pid()),
                    todayMinutes = minutes,
                    unlimited = s.quizUnlimited
                )
            }
            return
        }
        viewModelScope.launch {
            // Taken before the request, so the resolver and the dayStart anchor below measure from
            // when the status was asked for, not from when it arrived.
            val requestedAt = System.currentTimeMillis()
            val r = apiClient.getQuizStatus(settings.currentProfileId)
            // The first argument tells the resolver whether the remote reply is usable. The
            // resolver combines it with the local snapshot and the previous good result.
            val remote = DailySessionResolver.Remote(
                r.error == null, r.dayStarted, r.expired,
                r.remaining.toDouble(), r.quizMinutes, r.quizUnlimited,
                r.todayCount, r.todayBest
            )
            val local = dailySessionLocal(s)
            val out = DailySessionResolver.resolve(remote, local, requestedAt, lastGoodSession, lastGoodSessionAt)
            // Every resolved state becomes the new fallback, including one resolved while the
            // server call failed.
            lastGoodSession = out
            lastGoodSessionAt = requestedAt
            _homeState.value = out.toHomeState()
            // Only a successful status for a started, unexpired, limited day moves the anchor.
            // Otherwise dayStart keeps its value.
            if (r.error == null && out.dayStarted && !out.expired && !out.unlimited) {
                // 把 dayStart 锚定到用量开始前，使剩余额度随本地计时连续递减
                val consumed = (out.todayMinutes * 60 - out.remaining)
                s.dayStart = requestedAt - (consumed * 1000).toLong()
            }
        }
    }

    /**
     * Snapshot of the resolver's local inputs. The two counts are read from the repository for the
     * current profile.
     */
    internal suspend fun dailySessionLocal(s: SettingsManager): DailySessionResolver.Local {
        val dayStart = s.dayStart
        val minutes = s.quizMinutes
        val unlimited = s.quizUnlimited
        val vip = settings.isVip
        val todayCount = repo.getTodayCount(pid())
        val todayBest = repo.getTodayBestLevel(pid())
        return DailySessionResolver.Local(dayStart, minutes, unlimited, vip, todayCount, todayBest)
    }

    /**
     * Uses the same rule as the offline path: an unlimited day reports Double.MAX_VALUE remaining.
     */
    internal fun DailySessionResolver.State.toHomeState() = HomeState(
        dayStarted = dayStarted, expired = expired,
        remaining = if (unlimited) Double.MAX_VALUE else remaining,
        todayCount = todayCount, todayBest = todayBest,
        todayMinutes = todayMinutes, unlimited = unlimited
    )

    fun initQuizDay(s: SettingsManager) {
        // The anchor is cleared first, so a later checkDailySession cannot fall back on the
        // previous day's resolved state.
        clearDailySessionAnchor()
        // 游客/未登录：仅在本地开启今日
        if (settings.authToken.isNullOrEmpty() || settings.isGuest) {
            // Starts the day offline: dayStart is now and the baseline copies quizMinutes. That
            // gives the full quizMinutes × 60 seconds, e.g. 20 minutes → 1200 s.
            s.dayStart = System.currentTimeMillis()
            s.quizBaseMinutes = s.quizMinutes
            _homeState.value = HomeState(dayStarted = true, remaining = s.quizMinutes * 60.0)
            return
        }
        viewModelScope.launch {
            syncToken()
            val r = apiClient.initQuizDay(settings.currentProfileId)
            // An unauthorized reply stops here. Any other failure leaves dayStart and the home
            // state unchanged.
            if (r.unauthorized) { onUnauthorized(); return@launch }
            if (r.success) {
                s.dayStart = System.currentTimeMillis()
                s.quizBaseMinutes = s.quizMinutes
                _homeState.value = HomeState(dayStarted = true, remaining = s.quizMinutes * 60.0)
            }
        }
    }

    // 清除全部本地数据
    fun clearLocalData() {
        viewModelScope.launch {
            // The clear finishes before loadRecords runs, so the reloaded list reflects the
            // emptied store.
            repo.clearAllLocalData()
            loadRecords()
        }
    }

    fun deleteProfile(id: Int, onResult: (Boolean, String?) -> Unit) {
        viewModelScope.launch {
            syncToken()
            val (ok, err) = apiClient.deleteProfile(id)
            // The cloud delete must succeed first; on failure local data is left intact.
            if (!ok) { onResult(false, err); return@launch }
            // 云端已删，清本地该 profile 数据
            repo.deleteProfile(id)
            if (settings.currentProfileId == id) {
                // If the active profile was deleted, the default profile's id is used, or 1 when
                // there is none. Profiles, records and mastery are then reloaded for that id.
                settings.currentProfileId = repo.getDefaultProfile()?.id ?: 1
            }
            loadProfiles()
            loadRecords()
            loadMastery()
            onResult(true, null)
        }
    }

    // 开始闯关：先建会话，再结合错题生成第一关
    fun startQuizGame(qType: String) {
        viewModelScope.launch {
            // The session row is created first, so its id can be stored in GameState. The
            // most-wrong questions go to genLevel, whose second result is kept as usedWrong for
            // the next level's call.
            val sessionId = repo.createSession(pid(), System.currentTimeMillis(), qType)
            val badQs = repo.getTopWrong(pid())
            val badReview = badQs.map { Triple(it.expr, it.ans, it.qType) }
            val result = genLevel(qType, emptyList(), badReview)
            _gameState.value = GameState(
                sid = sessionId,
                sessionStartTime = System.currentTimeMillis(),
                level = 1,
                limit = lvLimit(1),
                questions = result.first,
                usedWrong = result.second,
                isActive = true,
                quizType = qType,
                questionStartTime = System.currentTimeMillis()
            )
        }
    }

    /**
     * A wrong answer keeps qIndex and hands off to finishAnsweredSession. A correct one advances,
     * builds the next level (after levels 1–9), or finishes after level 10.
     */
    fun answerQuestion(ans: Int) {
        val state = _gameState.value
        val q = state.currentQuestion ?: return
        val isCorrect = ans == q.ans
        val correctInc = if (isCorrect) 1 else 0

        // Time tracking
        val answerElapsed = if (state.questionStartTime > 0) {
            (System.currentTimeMillis() - state.questionStartTime).coerceAtLeast(0L)
        } else null

        // Record answer to database
        viewModelScope.launch {
            // The answer is saved in its own coroutine, so storage does not delay the state
            // update. answerElapsed is null when no question start time was set.
            recordAnswer(isCorrect, q, answerElapsed)
        }

        val nextQIndex = state.qIndex + 1
        val newCorrect = state.correctCount + correctInc
        val newWrongList = if (isCorrect) state.wrongList else {
            // A wrong entry keeps the given answer as text and the elapsed time, which is 0 when
            // unknown.
            state.wrongList + QuizRepository.WrongQuestion(q.expr, q.ans, ans.toString(), q.type, answerElapsed ?: 0L)
        }

        if (!isCorrect) {
            // Wrong answer: record it without advancing
            _gameState.value = state.copy(
                correctCount = newCorrect,
                wrongList = newWrongList
            )
            viewModelScope.launch {
                // A wrong answer ends the whole session; the rank counts level − 1, the levels
                // fully cleared before this one.
                finishAnsweredSession(state, newCorrect, newWrongList)
            }
            return
        }

        // With totalQ 10, the correct answer at qIndex 9 makes nextQIndex 10, which completes the
        // level.
        if (nextQIndex >= state.totalQ) {
            // Level complete
            if (state.level < 10) {
                // Regenerate with new level
                viewModelScope.launch {
                    // The next level is built inside a coroutine, so until it finishes the state
                    // still shows the old level's last question. levelCompleted is then set to the
                    // cleared level for the UI, and nextQuestion clears it.
                    val badQs = repo.getTopWrong(pid())
                    val badReview = badQs.map { Triple(it.expr, it.ans, it.qType) }
                    // The previous usedWrong goes back into genLevel, and its new second result
                    // replaces it.
                    val result = genLevel(state.quizType, state.usedWrong, badReview)
                    val nextLevel = state.level + 1
                    _gameState.value = state.copy(
                        level = nextLevel,
                        limit = lvLimit(nextLevel),
                        questions = result.first,
                        qIndex = 0,
                        correctCount = newCorrect,
                        wrongList = newWrongList,
                        usedWrong = result.second,
                        levelCompleted = state.level,
                        questionStartTime = System.currentTimeMillis()
                    )
                }
            } else {
                // Finished all 10 levels
                viewModelScope.launch {
                    // The session is finished and records reloaded in one coroutine, so the reload
                    // follows the write. The state update below marks the game inactive without
                    // waiting for either.
                    finishSessionImmediate(state, newCorrect, newWrongList)
                    loadRecords()
                }
                _gameState.value = state.copy(
                    qIndex = nextQIndex,
                    correctCount = newCorrect,
                    isActive = false,
                    levelCompleted = state.level
                )
            }
        } else {
            // Continue to next question
            _gameState.value = state.copy(
                qIndex = nextQIndex,
                correctCount = newCorrect,
                questionStartTime = System.currentTimeMillis()
            )
        }
    }

    fun nextQuestion() {
        // Called to continue after level completion
        val state = _gameState.value
        // Clears the level-complete marker only during an active game; otherwise the call does
        // nothing.
        if (state.levelCompleted > 0 && state.isActive) {
            _gameState.value = state.copy(levelCompleted = 0)
        }
    }

    // 开始训练（按本页模块/顺序生成）
    fun startTraining(module: Int, order: Int) {
        // Order 0 maps to forward, 1 to reverse and anything else to random. The op is add when
        // the current training op is 0, mul otherwise.
        val gen = genTraining(
            module,
            when (order) { 0 -> "forward"; 1 -> "reverse"; else -> "random" },
            if (_trainOp.value == 0) "add" else "mul"
        )
        _trainState.value = TrainState(questions = gen, questionStartTime = System.currentTimeMillis())
    }

    fun nextTrainingQ(ans: Int) {
        val state = _trainState.value
        val q = state.currentQuestion ?: return
        // Training answers are counted only in state, never written to the repository. With 20
        // questions, answering index 19 gives nextQIndex 20 and sets finished.
        val correctInc = if (ans == q.ans) 1 else 0
        val nextQIndex = state.qIndex + 1
        val finished = nextQIndex >= state.total
        _trainState.value = state.copy(qIndex = nextQIndex, correct = state.correct + correctInc, finished = finished, questionStartTime = System.currentTimeMillis())
    }

    fun setSmartQType(qType: String) {
        // Only stores the type. startSmart replaces it with getEffectiveSmartQType before picking,
        // so the stored value lasts until then.
        if (smartQType == qType) return
        smartQType = qType
    }

    // 智能练习生效内容
    fun getSmartContent(): SmartContent = settings.effectiveSmartContent
    // 按生效内容与轮转计数得出本次题型（与 startSmart 实抽同规则）
    fun getEffectiveSmartQType(): String = PracticeContent.smartQType(getSmartContent(), smartPickTick % 2 == 0)

    // 重置轮转计数
    fun refreshSmartQType() {
        // Resetting the counter to 0 means the next startSmart passes true to
        // PracticeContent.smartQType, then false, then true again.
        smartQType = getEffectiveSmartQType()
        smartPickTick = 0
    }

    // 智能练习轮转计数
    private var smartPickTick = 0
    /**
     * The type is computed from the current counter, which is then incremented, so successive
     * calls alternate the flag (tick 0 → true, 1 → false, 2 → true). Old days are pruned for today
     * before the pick, and the random source is freshly seeded from nanoTime on each call.
     */
    fun startSmart() {
        viewModelScope.launch {
            val profileId = pid()
            smartQType = getEffectiveSmartQType()
            smartPickTick += 1
            val today = repo.smartToday()
            val setting = repo.getProfile(settings.currentProfileId)
            val ageGroup = resolveAgeGroup(setting?.ageGroup, setting?.level)
            repo.pruneSmartDays(profileId, today)
            val picked = repo.pickSmartQuestion(profileId, smartQType, ageGroup, today, Random(System.nanoTime()))
            _smartState.value = SmartState(
                question = picked.question, state = picked.state, stateLabel = picked.stateLabel,
                ageGroup = picked.ageGroup, servedToday = picked.servedToday,
                dailyCap = picked.dailyCap, remainingToday = picked.remainingToday,
                poolSize = picked.poolSize, exhausted = picked.exhausted,
                message = picked.message
            )
        }
    }

    // 智能练习答题：锁定作答结果，由用户点「下一题」继续
    fun answerSmart(ans: Int) {
        // Does nothing when there is no question or an answer is already shown, so a second tap
        // cannot change lastWasCorrect.
        val q = _smartState.value.question ?: return
        if (_smartState.value.answering) return
        _smartState.value = _smartState.value.copy(answering = true, lastWasCorrect = ans == q.ans)
    }

    // 进入下一题：重置作答态后重新出题
    fun nextSmart() {
        // The answered state is cleared before the new pick starts, so the screen leaves the
        // locked state at once while the next question loads.
        _smartState.value = _smartState.value.copy(answering = false, lastWasCorrect = null)
        startSmart()
    }

    /**
     * Returns to defaults with no question loaded.
     */
    fun resetSmart() { _smartState.value = SmartState() }

    // --- 挑战排行 ---
    private val _rankState = MutableStateFlow(RankState())
    val rankState: StateFlow<RankState> = _rankState.asStateFlow()

    fun loadRank() {
        viewModelScope.launch {
            // loading is set on the existing state, so earlier data stays visible while the
            // request runs.
            _rankState.value = _rankState.value.copy(loading = true)
            syncToken()
            val r = apiClient.getChallengeRank(settings.currentProfileId)
            // A failed reply that carries an error keeps the previous data and adds the error. Any
            // other reply replaces the whole state with the server's fields.
            _rankState.value = if (!r.ok && r.error != null) {
                _rankState.value.copy(loading = false, error = r.error)
            } else {
                RankState(loading = false, mode = r.mode, top = r.top, myBest = r.myBest,
                    myRank = r.myRank, band = r.band, error = r.error)
            }
        }
    }

    /**
     * On success the local consent flags are updated and the ranking reloaded. onDone always
     * receives the client's success flag and message.
     */
    fun setRankConsent(confirmed: Boolean, isMinor: Boolean, onDone: (Boolean, String?) -> Unit = RankConsentCallback) {
        viewModelScope.launch {
            syncToken()
            val pair = apiClient.setRankConsent(confirmed, isMinor)
            if (pair.first) {
                _rankState.value = _rankState.value.copy(confirmed = confirmed, isMinor = isMinor)
                loadRank()
            }
            onDone(pair.first, pair.second)
        }
    }

    // 对局结束后提交排名（仅 sessionId 与通关数均为正时）
    fun submitRankIfNeeded(sessionId: Int, cleared: Int) {
        // Sessions that cleared nothing or have no valid id are never submitted, nor are a guest's.
        if (sessionId <= 0 || cleared <= 0) return
        // A missing token or a guest account also skips submission. The request is sent once, and
        // its result is ignored.
        if (settings.authToken.isNullOrEmpty() || settings.isGuest) return
        viewModelScope.launch {
            syncToken()
            apiClient.submitChallengeRank(sessionId, cleared)
        }
    }

    // 能力测试
    fun startTest(type: String) {
        // For example, "mul" with only addition enabled falls through to "addsub", and with
        // neither enabled any type becomes "mixed". With both enabled, any type passes through,
        // even one in neither list.
        val caps = settings.effectiveSmartContent
        // 题型不在生效内容内时回退：有加法用 addsub，否则 mixed
        val safeType = when {
            type in PracticeContent.ADD_Q_TYPES && caps.add -> type
            type in PracticeContent.MUL_Q_TYPES && caps.mul -> type
            caps.add && caps.mul -> type
            caps.add -> "addsub"
            else -> "mixed"
        }
        // Unknown names, including "mixed", map to genTestMixed.
        val gen = when (safeType) {
            "addsub" -> genTestAddSub()
            "add" -> genTestAdd()
            "sub" -> genTestSub()
            "mul" -> genTestMul()
            "div" -> genTestDiv()
            else -> genTestMixed()
        }
        _testState.value = TestState(questions = gen, questionStartTime = System.currentTimeMillis())
    }

    // 跳过当前题：记为跳过，不计入正确数
    fun skipTestQuestion() {
        // A skip advances the index without touching correct. The skipped question is recorded,
        // and a skip that ends the test triggers a silent automatic sync.
        val state = _testState.value
        val q = state.currentQuestion ?: return
        val nextQIndex = state.qIndex + 1
        val finished = nextQIndex >= state.total
        _testState.value = state.copy(qIndex = nextQIndex, correct = state.correct, finished = finished, questionStartTime = System.currentTimeMillis())
        viewModelScope.launch {
            repo.recordSkipped(pid(), q.expr, q.ans, q.type ?: "test")
            if (finished) autoSyncToCloud()
        }
    }

    fun nextTestQuestion(ans: Int) {
        val state = _testState.value
        val q = state.currentQuestion ?: return
        val isCorrect = ans == q.ans
        // answerTime is null when no start time was set and is never negative. It is measured
        // before the state update resets questionStartTime.
        val answerTime = if (state.questionStartTime > 0) {
            (System.currentTimeMillis() - state.questionStartTime).coerceAtLeast(0L)
        } else null
        val nextQIndex = state.qIndex + 1
        val finished = nextQIndex >= state.total
        val newCorrect = state.correct + (if (isCorrect) 1 else 0)
        _testState.value = state.copy(qIndex = nextQIndex, correct = newCorrect, finished = finished, questionStartTime = System.currentTimeMillis())
        // 答对/答错都入库
        viewModelScope.launch {
            recordTestAnswer(isCorrect, q, answerTime, finished)
        }
    }

    // 错题复习
    fun clearReviewQuestions() {
        // The question list and its rates are cleared together so they stay in step.
        _reviewQuestions.value = emptyList()
        _reviewRates.value = emptyMap()
    }

    fun recordReviewAnswer(expr: String, ans: Int, type: String, correct: Boolean) {
        // 暂不单独记录
    }

    fun loadReviewQuestions(threshold: Double) {
        viewModelScope.launch {
            // 非 VIP 限 30 条
            val caps = settings.effectiveSmartContent
            // Non-VIP reads are capped at 30 rows (VIP passes -1), and rows whose type is outside
            // the enabled content are dropped.
            val allRates = repo.getWrongAboveRate(pid(), threshold, if (settings.isVip) -1 else 30).filter { PracticeContent.allowsWrongType(caps, it.qType) }
            // 由错题表达式回建题目，并记录对应错误率
            val rateMap = mutableMapOf<String, Double>()
            // The regex captures left operand, operator and right operand. The operator set covers
            // ×, ÷, x, *, /, +, the Unicode minus and the ASCII hyphen.
            val regex = Regex("(\\d+)([×÷x*/+\\u2212-])(\\d+)")
            val questions = mutableListOf<Question>()
            for (e in allRates) {
                // For example, 3 wrong of 4 attempts gives 75.0, and a row with no attempts gets
                // 0.0.
                val rate = if (e.totalCount > 0) e.wrongCount * 100.0 / e.totalCount else 0.0
                // Each match is rewritten with commas and split, so "7×8" becomes ["7", "×", "8"].
                // An expression with no match yields fewer than three parts and is skipped.
                val parts = regex.replace(e.expr) { it.groupValues[1] + "," + it.groupValues[2] + "," + it.groupValues[3] }.split(",")
                var built: Question? = null
                if (parts.size >= 3) {
                    val op = parts[1]
                    if (op in listOf("×", "x", "*")) {
                        val a = parts[0].toInt(); val b = parts[2].toInt()
                        if (a in 2..9 && b in 2..9) {
                            // Products are rebuilt only for factors 2–9, with operand order chosen
                            // at random. The rate is keyed by the rebuilt expression, so it
                            // matches what is shown.
                            built = if (Math.random() < 0.5) makeMul(a, b) else makeMul(b, a)
                            rateMap[built.expr] = rate
                        }
                    } else if (op == "+") {
                        val a = parts[0].toInt(); val b = parts[2].toInt()
                        if (a in 2..9 && b in 2..9) { built = makeAdd(a, b); rateMap[built.expr] = rate }
                    } else if (op == "÷" || op == "/") {
                        val a = parts[0].toInt(); val b = parts[2].toInt()
                        // Division is rebuilt from the divisor and the integer quotient, so "56÷8"
                        // gives makeDiv(8, 7). A quotient or divisor outside 2–9 is dropped.
                        if ((a / b) in 2..9 && b in 2..9) { built = makeDiv(b, a / b); rateMap[built.expr] = rate }
                    } else {
                        val a = parts[0].toInt(); val b = parts[2].toInt()
                        // Any other operator is treated as subtraction, kept only when the
                        // subtrahend and the difference are both in 2–9. "12−5" passes with 5 and
                        // 7.
                        if (b in 2..9 && (a - b) in 2..9) { built = makeSub(a, b); rateMap[built.expr] = rate }
                    }
                }
                // Rows that fail the range checks produce no question, so the list can be shorter
                // than the rows read.
                if (built != null) questions.add(built)
            }
            _reviewQuestions.value = questions
            // Two rebuilt questions with the same expression share one map entry, and the later
            // rate wins.
            _reviewRates.value = rateMap
        }
    }

    suspend fun loadReviewTop(threshold: Double): List<Pair<String, Double>> {
        // 非 VIP 限 30 条
        val caps = settings.effectiveSmartContent
        val allRates = repo.getWrongAboveRate(pid(), threshold, if (settings.isVip) -1 else 30).filter { PracticeContent.allowsWrongType(caps, it.qType) }
        // Same filtered read as loadReviewQuestions, but only the first 10 rows are returned, as
        // expression and percentage pairs in the repository's order, without rebuilding questions.
        return allRates.take(10).map { e ->
            val rate = if (e.totalCount > 0) e.wrongCount * 100.0 / e.totalCount else 0.0
            e.expr to rate
        }
    }

    suspend fun getReviewCount(threshold: Double): Int {
        val caps = settings.effectiveSmartContent
        // Counts the filtered rows, so for non-VIP users the result never exceeds 30.
        return repo.getWrongAboveRate(pid(), threshold, if (settings.isVip) -1 else 30).filter { PracticeContent.allowsWrongType(caps, it.qType) }.size
    }

    // --- Profiles ---
    private val _profiles = MutableStateFlow<List<Profile>>(emptyList())
    val profiles: StateFlow<List<Profile>> = _profiles.asStateFlow()

    fun loadProfiles() {
        viewModelScope.launch { syncProfilesAndAlign() }
    }

    // 拉取云端子账号列表，并校正当前 profile id
    suspend fun syncProfilesAndAlign() {
        // Runs only for a non-guest account with an email. An unauthorized reply triggers
        // onUnauthorized, and any other failure leaves local profiles untouched.
        if (settings.authEmail.isNullOrEmpty() || settings.isGuest) return
        syncToken()
        val result = apiClient.getProfiles()
        if (result.unauthorized) { onUnauthorized(); return }
        if (!result.success) return
        val list = result.profiles.map { Profile(it.id, it.nickname, it.isDefault, it.level, 0L, null, it.quizMinutes, it.appMinutes) }
        // Cloud profiles are written to the repository and published before the current id is
        // checked against them.
        repo.upsertProfiles(list)
        _profiles.value = list
        // 以云端 VIP 状态覆盖本地
        settings.isVip = result.isVip
        publishVipChange()
        // 当前 profile 不在列表中：回落到默认子账号，否则首个，否则 1
        if (list.isEmpty() || list.none { it.id == settings.currentProfileId }) {
            val oldId = settings.currentProfileId
            // For example, current id 5 with cloud ids [3 (default), 7] switches to 3 and moves id
            // 5's preferences to 3. An empty list falls back to 1.
            val newId = list.firstOrNull { it.isDefault }?.id ?: list.firstOrNull()?.id ?: 1
            // 旧 id 有效时迁移偏好
            if (oldId != newId && oldId > 0) settings.migrateProfilePrefs(oldId, newId)
            settings.currentProfileId = newId
        }
        // 列表中没有 id=1 时，把 id=1 下的偏好迁移到当前 profile
        if (settings.currentProfileId != 1 && list.none { it.id == 1 }) {
            // This migration runs on every successful fetch while the condition holds, not just
            // once.
            settings.migrateProfilePrefs(1, settings.currentProfileId)
        }
    }

    // 切换子账号：重置各练习状态，重新加载当前 profile 的数据
    fun switchProfile(id: Int) {
        // Switching to the active id does nothing. Otherwise the practice states and the daily
        // anchor are reset before data and home status are reloaded for the new id. heartbeatNow
        // reports the new id if the loop is running.
        if (id == settings.currentProfileId) return
        settings.currentProfileId = id
        _gameState.value = GameState()
        _trainState.value = TrainState()
        _testState.value = TestState()
        _reviewQuestions.value = emptyList()
        _reviewRates.value = emptyMap()
        _smartState.value = SmartState()
        clearDailySessionAnchor()
        _homeState.value = HomeState()
        loadRecords()
        loadMastery()
        checkDailySession(settings)
        heartbeatNow()
    }

    fun createProfile(nickname: String, onResult: (Boolean, String?) -> Unit) {
        viewModelScope.launch {
            syncToken()
            val (ok, err) = apiClient.createProfile(nickname)
            // loadProfiles launches its own coroutine, so onResult(true) can run before the new
            // profile appears in profiles.
            if (ok) { loadProfiles(); onResult(true, null) } else onResult(false, err)
        }
    }

    fun renameProfile(id: Int, nickname: String, onResult: (Boolean, String?) -> Unit) {
        viewModelScope.launch {
            syncToken()
            val (ok, err) = apiClient.renameProfile(id, nickname)
            // onResult receives the client's ok and err unchanged, after a profile reload is
            // launched on success.
            if (ok) loadProfiles()
            onResult(ok, err)
        }
    }

    /**
     * With both fields cleared, the next resolve runs without a previous good state.
     */
    private fun clearDailySessionAnchor() {
        lastGoodSession = null
        lastGoodSessionAt = 0L
    }
}

private const val HUAWEI_PAY_FAIL_HINT = "暂时无法完成支付，请稍后重试。若已扣款但未到账，下次进入本页会自动补发，仍未到账请联系客服 support@mail.example"

// 跳过的题目所记录的答案值
const val SKIPPED_ANS = -1
