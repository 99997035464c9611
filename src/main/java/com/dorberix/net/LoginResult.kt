package com.dorberix.net

/** 登录结果 */
data class LoginResult(
    val success: Boolean,
    val token: String? = null,
    val userId: Int = -1,
    val account: String? = null,
    val isVip: Boolean = false,
    val vipExpires: String? = null,
    val error: String? = null,
    val networkError: Boolean = false,
)
