/*
 * Hands out a new HuaweiIapManagerImpl on each call to iap().
 */
package com.dorberix.pay

object HuaweiIapFactory {
    fun iap(): HuaweiIapManager {
        return HuaweiIapManagerImpl()
    }
}
