/*
 * Sign-in contract: signIn yields a HuaweiAuthState, and parseResult maps a result Intent to an
 * account or null.
 */
package com.dorberix.auth

import android.app.Activity
import android.content.Intent

interface HuaweiAuthManager {
    suspend fun signIn(activity: Activity): HuaweiAuthState
    fun parseResult(data: Intent?): HuaweiAuthAccount?
}
