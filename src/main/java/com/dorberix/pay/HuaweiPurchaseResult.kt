/*
 * Pairs a purchase's raw data string with its signature.
 */
package com.dorberix.pay

data class HuaweiPurchaseResult(
    val purchaseData: String,
    val dataSignature: String,
)
