/*
 * Hands out a new AlipayPayerImpl each time alipayPayer() is called.
 */
package com.dorberix.pay

object PayFactory {
    fun alipayPayer(): AlipayPayer {
        return AlipayPayerImpl()
    }
}
