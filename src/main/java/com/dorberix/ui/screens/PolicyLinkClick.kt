/*
 * Handles a tap at a character offset in the policy text. If the offset falls inside a "terms" or
 * "privacy" annotation, it opens that page by setting policyWeb to a title and URL pair; otherwise
 * it toggles agreePolicy.
 */
package com.dorberix.ui.screens

import androidx.compose.ui.text.AnnotatedString

/** 点击协议文本后打开对应条款链接，若未点中链接则切换勾选框 */
internal class PolicyLinkClick(
    private val annotated: AnnotatedString,
    private val termsUrl: String,
    private val privacyUrl: String,
    private val policyWeb: androidx.compose.runtime.MutableState<Pair<String, String>?>,
    private val agreePolicy: androidx.compose.runtime.MutableState<Boolean>
) : (Int) -> Unit {
    override fun invoke(offset: Int) {
        val link = annotated.getStringAnnotations("terms", offset, offset).firstOrNull()?.item
            ?: annotated.getStringAnnotations("privacy", offset, offset).firstOrNull()?.item
        if (link != null) {
            // Any link other than termsUrl opens privacyUrl, not the annotation's own item.
            policyWeb.value = if (link == termsUrl) "《用户协议》" to termsUrl else "《隐私政策》" to privacyUrl
        } else {
            agreePolicy.value = !agreePolicy.value
        }
    }
}
