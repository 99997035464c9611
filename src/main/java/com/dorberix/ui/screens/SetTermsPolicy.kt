/*
 * Click handler that sets policyWeb to a title and TERMS_URL pair, replacing any pair already
 * held, such as one from SetPrivacyPolicy.
 */
package com.dorberix.ui.screens

import androidx.compose.runtime.MutableState
import com.dorberix.ui.TERMS_URL

/** 点击「用户协议」：设置标题与 URL。 */
class SetTermsPolicy(
    private val policyWeb: MutableState<Pair<String, String>?>,
) : () -> Unit {
    override fun invoke() {
        policyWeb.value = "《用户协议》" to TERMS_URL
    }
}
