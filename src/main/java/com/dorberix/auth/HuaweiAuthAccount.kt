package com.dorberix.auth

/**
 * 华为 Account Kit 授权结果
 */
data class HuaweiAuthAccount(
    val authCode: String,
    val openId: String? = null,
    val unionId: String? = null
)
