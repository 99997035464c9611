/*
 * A stub HuaweiAuthManager: signIn always returns Fail with a null status code, and parseResult
 * always returns null.
 */
package com.dorberix.auth

import android.app.Activity
import android.content.Intent

/**
 * 华为账号登录实现：当前渠道不支持，登录直接返回失败。
 */
class HuaweiAuthImpl : HuaweiAuthManager {

    override suspend fun signIn(
        activity: Activity
    ): HuaweiAuthState = HuaweiAuthState.Fail(null, "官网渠道不支持华为账号登录")

    override fun parseResult(data: Intent?): HuaweiAuthAccount? = null
}
