/*
 * Carries a registration outcome; account and error default to null.
 */
package com.dorberix.net

data class RegisterResult(val success: Boolean, val account: String? = null, val error: String? = null)
