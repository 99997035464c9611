/*
 * Target for opening a purchase screen; isValid needs at least one field non-null.
 */
package com.dorberix.pay

import android.content.Intent
import android.content.IntentSender

data class HuaweiIapLaunch(
    val intentSender: IntentSender? = null,
    val intent: Intent? = null,
) {
    fun isValid(): Boolean = intentSender != null || intent != null
}
