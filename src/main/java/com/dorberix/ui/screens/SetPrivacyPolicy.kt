/*
 * Click handler that sets policyWeb to a title and PRIVACY_URL pair, replacing any pair already
 * held, such as one from SetTermsPolicy.
 */
package com.dorberix.ui.screens

import androidx.compose.runtime.MutableState
import com.dorberix.ui.PRIVACY_URL

/** 点击「隐私政策」：设置标题与 URL。 */
class SetPrivacyPolicy(
    private val policyWeb: MutableState<Pair<String, String>?>,
) : () -> Unit {
    override fun invoke() {
        policyWeb.value = "《隐私政策》" to PRIVACY_URL
    }
}
