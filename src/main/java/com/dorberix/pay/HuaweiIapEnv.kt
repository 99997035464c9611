/*
 * Holds whether Huawei in-app purchase is usable, with an optional status code and message.
 */
package com.dorberix.pay

data class HuaweiIapEnv(
    val ready: Boolean,
    val statusCode: Int? = null,
    val message: String? = null,
)
