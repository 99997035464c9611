/*
 * The three outcomes signIn can report: a ready account, an Intent to launch for consent, or a
 * failure.
 */
package com.dorberix.auth

import android.content.Intent

sealed class HuaweiAuthState {
    data class Silent(val account: HuaweiAuthAccount) : HuaweiAuthState()
    data class Consent(val signInIntent: Intent) : HuaweiAuthState()
    data class Fail(val statusCode: Int?, val message: String?) : HuaweiAuthState()
}
