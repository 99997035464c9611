/*
 * Checks the failure paths: a 401 that must keep local VIP and leave the quiz day unstarted, a
 * guest whose challenge is never submitted, and the error texts drawn from raw HTTP answers. serve
 * starts one JDK HttpServer per status and body and records it, so stopServers closes them all
 * after the test, alongside CloudCase's own stub teardown.
 */
package com.dorberix.cloud

import com.dorberix.QuizViewModel
import com.dorberix.QuizViewModel.SyncState
import com.dorberix.net.ApiClient
import com.dorberix.update.UpdateCheckResult
import com.dorberix.update.VersionApi
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FaultPathTest : CloudCase() {
    @Test fun unauthorizedAnswersKeepLocalState() {
        val vm = signIn(vip = true)
        val vmHandler = api.onAuthExpired
        var calls = 0
        api.onAuthExpired = { calls++; vmHandler?.invoke() }
        // From here on, every call with the old token gets a 401 from the stub.
        stub.expireTokens(email)
        // 401 is told apart from a lapsed VIP: the sync asks for a login and keeps the VIP.
        vm.syncToCloud()
        until { vm.syncState.value is SyncState.Error }
        assertEquals(SyncState.Error(ApiClient.MSG_AUTH_EXPIRED), vm.syncState.value)
        assertTrue(vm.authExpired.value && settings.isVip)

        // tick is captured before the refresh, so the wait below detects its end even though isVip
        // does not change.
        val tick = vm.vipTick.value
        vm.refreshVipFromCloud()
        until { vm.vipTick.value > tick }
        assertTrue(settings.isVip)

        vm.initQuizDay(settings)
        // initQuizDay makes the third call refused with the expired token, after the sync and the
        // VIP refresh. The trivial wait that follows idles the looper once more, so the result is
        // delivered before the assertions.
        until { calls == 3 }
        until { true }
        // The quiz day is not started locally when the cloud refuses it.
        assertEquals(0L, settings.dayStart)
        assertFalse(vm.homeState.value.dayStarted)
    }

    @Test fun aGuestsChallengeIsNotSubmittedSoNoLoginIsAsked() {
        settings.isGuest = true
        val vm = QuizViewModel(app)
        vm.submitRankIfNeeded(1, 2)
        // No request is expected, so the wait ends after 1 s unless authExpired turns true.
        val end = System.currentTimeMillis() + 1_000
        until { vm.authExpired.value || System.currentTimeMillis() > end }
        assertFalse(vm.authExpired.value)
    }

    @Test fun errorTextFromTheBodyElseDefaults() = runBlocking {
        // Each ApiClient here uses a bare local server that answers every path with the same
        // status and body.
        val busy = ApiClient(serve(503, """{"error":"服务器维护中"}"""))
        assertEquals("服务器维护中", busy.getProfiles().error)
        assertEquals(false to "服务器维护中", busy.createProfile("a"))
        assertEquals("服务器维护中", busy.getReportData(0).error)

        // A proxy's HTML page, and a 200 whose body is not an object.
        val html = ApiClient(serve(502, "<html>Bad Gateway</html>"))
        val p = html.getProfiles()
        // Without an error field in the body, each call falls back to its own default text; for
        // the profile list, that text includes the status.
        assertEquals(false to "获取档案失败 (HTTP 502)", p.success to p.error)
        assertEquals("登录失败", html.login(email, pin).error)
        assertEquals(false to "保存失败", html.setRankConsent(true, false))
        // A 200 holding a JSON array reads as an empty success for profiles and as an inactive
        // promo, while the manifest fetch reports Failed.
        val array = ApiClient(serve(200, "[1,2]"))
        assertTrue(array.getProfiles().let { it.success && it.profiles.isEmpty() })
        assertFalse(array.fetchPromo().active)
        VersionApi.manifestUrl = serve(200, "[1,2]")
        assertTrue(VersionApi.fetch() is UpdateCheckResult.Failed)

        // A 401 on a call without a token is an ordinary failure, not an expired login.
        val plain = ApiClient(serve(401, """{"error":"验证码错误"}"""))
        var expired = false
        plain.onAuthExpired = { expired = true }
        // The body's message is passed through, and onAuthExpired is never called.
        assertEquals(false to "验证码错误", plain.changePassword(email, pin, pin, "123456"))
        assertFalse(expired)
    }

    private fun serve(status: Int, body: String): String {
        // Port 0 lets the system choose a free port, and the handler answers every path alike.
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/") { ex ->
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.write(bytes)
            ex.close()
        }
        s.start()
        servers += s
        return "http://127.0.0.1:${s.address.port}"
    }

    private val servers = mutableListOf<HttpServer>()

    /**
     * stop(0) closes each server without waiting for open exchanges.
     */
    @org.junit.After fun stopServers() = servers.forEach { it.stop(0) }
}
