/*
 * Hands callers a HuaweiAuthManager, creating a new HuaweiAuthImpl on each call.
 */
package com.dorberix.auth

/**
 * 账号登录工厂
 */
object HuaweiAuthFactory {
    fun auth(): HuaweiAuthManager {
        return HuaweiAuthImpl()
    }
}
