/*
 * Covers profile management, the device heartbeat that lets only one device use a profile at a
 * time, and the daily quiz session timed by the cloud's clock. The stub's now function is moved
 * forward or back to make time pass on the server without waiting. The view model's flows are
 * polled with until after each call.
 */
package com.dorberix.cloud

import com.dorberix.net.ApiClient
import java.time.LocalTime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ProfileTimeTest : CloudCase() {
    @Test fun profilesListedCreatedRenamedSwitchedAndDeleted() {
        val vm = signIn()
        vm.loadProfiles()
        until { vm.profiles.value.isNotEmpty() }
        // A new account has exactly one profile, the default, and it becomes the current one.
        val main = vm.profiles.value.single()
        assertTrue(main.isDefault)
        assertEquals(main.id, settings.currentProfileId)

        var res: Pair<Boolean, String?>? = null
        // The nickname is sent with spaces around it and stored trimmed.
        vm.createProfile(" 小明 ") { ok, e -> res = ok to e }
        until { res != null && vm.profiles.value.size == 2 }
        assertEquals(true to null, res)
        val kid = vm.profiles.value.single { !it.isDefault }
        assertEquals("小明", kid.nickname)

        res = null
        vm.renameProfile(kid.id, "小红") { ok, e -> res = ok to e }
        until { res != null && vm.profiles.value.any { it.nickname == "小红" } }

        // switchProfile changes the setting synchronously, so no wait is needed.
        vm.switchProfile(kid.id)
        assertEquals(kid.id, settings.currentProfileId)

        res = null
        vm.deleteProfile(kid.id) { ok, e -> res = ok to e }
        until { res != null && vm.profiles.value.size == 1 }
        assertEquals(true to null, res)
        // Deleting the current profile falls back to the default one.
        assertEquals(main.id, settings.currentProfileId)

        res = null
        vm.deleteProfile(main.id) { ok, e -> res = ok to e }
        until { res != null }
        assertEquals(false to "默认档案不能删除", res)
    }

    @Test fun heartbeatIsBlockedWhileAnotherDeviceUsesTheProfile() {
        val vm = signIn()
        // A second client with its own login plays the tablet, which takes profile 1 first.
        val tablet = ApiClient(stub.url).apply { authToken = runBlocking { login(email, pin).token } }
        val first = runBlocking { tablet.heartbeat("tablet", 1) }
        assertEquals(listOf(3600, 60, 1), listOf(first.remaining, first.appMinutes, first.profileId))
        assertFalse(first.blocked)

        vm.startHeartbeat()
        until { vm.heartbeatBlocked.value }
        assertEquals(1 to "默认", vm.heartbeatBlockInfo.value)

        // The tablet stops beating: once its hold runs out this device gets the profile and the
        // cloud's app time.
        stub.now = { System.currentTimeMillis() + 31_000 }
        vm.heartbeatNow()
        until { !vm.heartbeatBlocked.value }
        vm.stopHeartbeat()
        assertEquals(null, vm.heartbeatBlockInfo.value)
        // Taking over the profile adopts the cloud's app minutes and resets the seconds used
        // locally.
        assertEquals(60, settings.appMinutes)
        assertEquals(0L, settings.appUsedSeconds)
    }

    @Test fun quizDayStatusInitAndTimeUp() {
        val vm = signIn()
        val home = vm.homeState
        // The cloud's clock runs 16 minutes behind first, or ahead later, so that its day stays
        // today.
        val late = LocalTime.now().hour >= 12
        if (late) stub.now = { System.currentTimeMillis() - 16 * 60_000 }
        vm.checkDailySession(settings)
        // 15 is the day's quiz allowance as the stub reports it.
        until { home.value.todayMinutes == 15 }
        assertFalse(home.value.dayStarted)

        vm.initQuizDay(settings)
        until { home.value.dayStarted }
        assertTrue(settings.dayStart > 0)
        // Each answer is released to the pool, the health probe's too.
        assertEquals(0, connectionsInUse())
        assertTrue(runBlocking { api.healthCheck() })
        assertEquals(0, connectionsInUse())

        vm.checkDailySession(settings)
        until { home.value.todayMinutes == 15 }
        assertTrue(home.value.dayStarted && !home.value.expired)
        // About 900 s of the 15 minutes remain; the lower bound leaves room for the time the test
        // has already taken.
        assertTrue(home.value.remaining in 880.0..900.0)

        // The cloud now counts 16 minutes since the day started, so the session is expired and
        // nothing remains.
        stub.now = { System.currentTimeMillis() + if (late) 0 else 16 * 60_000 }
        vm.checkDailySession(settings)
        until { home.value.expired }
        assertEquals(0.0, home.value.remaining, 0.0)
    }

    /**
     * The connections in use are all pooled connections minus the idle ones.
     */
    private fun connectionsInUse() = api.client.connectionPool.run { connectionCount() - idleConnectionCount() }
}
