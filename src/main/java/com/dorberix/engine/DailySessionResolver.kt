package com.dorberix.engine

import java.util.Calendar

/**
 * 每日答题时长会话状态的**收敛决策**核心(纯函数,无 Context/网络/DB)。
 *
 * 远端快照与本地当天起点是两个独立源:远端读取成功时直接采用远端状态;失败时以本地值重算。
 * 若重算结果与同日缓存的 prev 在"当天是否已开始"上相反,且 prev 与本地当天起点判定不一致(或 prev
 * 为无限时),则保留 prev,只合并当天答题次数与最高分,避免一次读失败把已有状态反向覆盖。
 */
object DailySessionResolver {

    /** 远端快照 */
    data class Remote(
        val ok: Boolean,
        val dayStarted: Boolean,
        val expired: Boolean,
        val remainingSec: Double,
        val quizMinutes: Int,
        val quizUnlimited: Boolean,
        val todayCount: Int = 0,
        val todayBest: Int = 0,
    )

    /** 本地当天起点快照 */
    data class Local(
        val dayStartMs: Long,
        val quizMinutes: Int,
        val quizUnlimited: Boolean,
        val isVip: Boolean,
        val todayCount: Int = 0,
        val todayBest: Int = 0,
    )

    /** 收敛后的可信状态 */
    data class State(
        val dayStarted: Boolean,
        val expired: Boolean,
        val remaining: Double,
        val todayCount: Int,
        val todayBest: Int,
        val todayMinutes: Int,
        val unlimited: Boolean,
    ) {
        /** 当前是否可进入答题(当天已开始且未超时) */
        val canStart: Boolean get() = dayStarted && !expired
    }

    /**
     * Both instants are read in the default time zone, so the day boundary follows the device
     * zone.
     */
    fun isSameDay(aMs: Long, bMs: Long): Boolean {
        val ca = Calendar.getInstance().apply { timeInMillis = aMs }
        val cb = Calendar.getInstance().apply { timeInMillis = bMs }
        return ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR) &&
            ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR)
    }

    /** 无限时仅 VIP 可享;非 VIP 即便本地标记 unlimited 也不采信 */
    fun unlimited(localUnlimited: Boolean, isVip: Boolean): Boolean = localUnlimited && isVip

    /**
     * A dayStartMs of zero or below always counts as not started today.
     */
    fun localDayStartValid(dayStartMs: Long, nowMs: Long): Boolean =
        dayStartMs > 0 && isSameDay(dayStartMs, nowMs)

    /**
     * 收敛远端与本地为可信当日会话状态。
     *
     * @param prev 进入本轮解析前的缓存 [State]
     * @param prevDayAnchorMs 缓存所属"当天起点"的时戳(毫秒)。跨天判定:`prevDayAnchorMs>0 且与 nowMs
     *   不同日` → 视为新一天,丢弃 prev(防止昨日的 expired 污染今日)。仅作 prev 是否可信的判定,**不影响**
     *   本地判定所用的 `localDayStartValid(local.dayStartMs)`。
     */
    fun resolve(remote: Remote, local: Local, nowMs: Long, prev: State?, prevDayAnchorMs: Long = 0L): State {
        // 跨天丢弃 prev:缓存说"昨天已开始/已超时"是昨日事实,不得污染今日。
        val p = if (prev != null && prevDayAnchorMs > 0L && !isSameDay(prevDayAnchorMs, nowMs)) null else prev
        val resolved = if (remote.ok) {
            // 远端可信:直接采用,计数与最高分取两者较大值。
            State(
                dayStarted = remote.dayStarted,
                expired = remote.expired,
                remaining = remote.remainingSec,
                todayCount = maxOf(local.todayCount, remote.todayCount),
                todayBest = maxOf(local.todayBest, remote.todayBest),
                todayMinutes = remote.quizMinutes,
                unlimited = remote.quizUnlimited,
            )
        } else {
            // 远端不可信:以本地真实值为准重算。
            if (unlimited(local.quizUnlimited, local.isVip)) {
                // The unlimited path ignores dayStartMs: it always reports started, never expired,
                // and remaining Double.MAX_VALUE.
                State(true, false, Double.MAX_VALUE, local.todayCount, local.todayBest,
                    local.quizMinutes, true)
            } else {
                val dayStarted = localDayStartValid(local.dayStartMs, nowMs)
                // Elapsed seconds since the local day start. Example: started 600 s ago with
                // quizMinutes 15 gives remaining 900 − 600 = 300, not expired. Remaining never
                // drops below 0.
                val used = if (dayStarted) (nowMs - local.dayStartMs) / 1000.0 else 0.0
                State(
                    dayStarted = dayStarted,
                    expired = dayStarted && used > local.quizMinutes * 60.0,
                    remaining = if (dayStarted) (local.quizMinutes * 60.0 - used).coerceAtLeast(0.0)
                        else local.quizMinutes * 60.0,
                    todayCount = local.todayCount,
                    todayBest = local.todayBest,
                    todayMinutes = local.quizMinutes,
                    unlimited = false,
                )
            }
        }
        // prev 为无限时,或 prev 的 dayStarted 与本地当天起点判定不一致,且重算结果与 prev 的 dayStarted
        // 相反时:保留 prev,仅合并当天计数与最高分。
        val dayStartKnownToday = localDayStartValid(local.dayStartMs, nowMs)
        // An unlimited prev always qualifies. Otherwise prev qualifies only when its dayStarted
        // disagrees with the local day-start check.
        val prevQualifies = p != null && (
            if (!p.unlimited) p.dayStarted != dayStartKnownToday else true
        )
        // Only a failed remote read falls back on prev; a successful one is taken as it is. The copy
        // keeps prev's expired, remaining, minutes and unlimited, and only raises count and best.
        return if (!remote.ok && p != null && prevQualifies && p.dayStarted != resolved.dayStarted) {
            p.copy(
                todayCount = maxOf(p.todayCount, local.todayCount),
                todayBest = maxOf(p.todayBest, local.todayBest))
        } else resolved
    }
}
