/*
 * No-op singleton for callers that require a (Boolean, String?) callback; both arguments are
 * ignored.
 */
package com.dorberix

/** setRankConsent 使用的空回调 */
object RankConsentCallback : (Boolean, String?) -> Unit {
    override fun invoke(enabled: Boolean, nickname: String?) {}
}
