/*
 * Exercises the account flows through ApiClient against the stub: registration with the mailed
 * code, login with the right and a wrong PIN, PIN reset and change, and an expired token reaching
 * QuizViewModel. sendCode and the password calls answer a pair of success and error text, while
 * login answers a result object.
 */
package com.dorberix.cloud

import com.dorberix.QuizViewModel.SyncState
import com.dorberix.net.ApiClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountTest : CloudCase() {
    @Test fun registerWithMailedCodeThenLogInWithRightAndWrongPin() = runBlocking {
        assertEquals(true to null, api.sendCode(email))
        // The email is passed with spaces around it, and the returned account equals the plain
        // email, so registration trims its input.
        val reg = api.register(" $email ", pin, stub.codes.getValue(email))
        assertTrue(reg.success)
        assertEquals(email, reg.account)
        val ok = api.login(email, pin)
        assertTrue(ok.success && !ok.token.isNullOrEmpty() && ok.userId > 0 && !ok.isVip)
        assertEquals(email, ok.account)
        val bad = api.login(email, "pin-9999999999")
        // A wrong PIN must come back as a refusal, not as a network error.
        assertFalse(bad.success || bad.networkError)
        assertEquals(null to "账号或密码错误", bad.token to bad.error)
    }

    @Test fun resetAndChangePinWithMailedCodes() = runBlocking {
        signUp()
        val pin2 = "pin-2222222222"
        val pin3 = "pin-3333333333"
        // The forgot-PIN screen asks for a "password" code, as SendCodeAction does.
        assertEquals(true to null, api.sendCode(email, "password"))
        assertEquals(true to null, api.resetPassword(email, pin2, stub.codes.getValue(email)))
        assertFalse(api.login(email, pin).success)
        assertTrue(api.login(email, pin2).success)
        api.sendCode(email, "password")
        val code = stub.codes.getValue(email)
        // The same code serves both change attempts: after the refusal with the old PIN, it still
        // works with the current one.
        assertEquals(false to "原密码错误", api.changePassword(email, pin, pin3, code))
        assertEquals(true to null, api.changePassword(email, pin2, pin3, code))
        assertTrue(api.login(email, pin3).success)
    }

    @Test fun expiredTokenReachesTheViewModel() {
        val vm = signIn()
        val vmHandler = api.onAuthExpired
        var calls = 0
        // This wraps the handler the view model installed, so calls are counted while the view
        // model still learns of the expiry.
        api.onAuthExpired = { calls++; vmHandler?.invoke() }
        stub.expireTokens(email)
        vm.loadProfiles()
        until { vm.authExpired.value }
        assertEquals(1, calls)
        // Once expired, sync asks for a new login without calling the server.
        vm.syncToCloud()
        // There is no wait here: the error is set before any request is made, and calls stays at
        // 1.
        assertEquals(SyncState.Error(ApiClient.MSG_AUTH_EXPIRED), vm.syncState.value)
        assertEquals(1, calls)
    }
}
