/*
 * Covers the VIP-only cloud features: two-way sync of sessions, wrong answers and settings, sync
 * refusal for non-VIP users, the report and the ranking consent. Each test signs in through
 * CloudCase, drives QuizViewModel and waits on its state flows. The sync test clears local data
 * between two syncs to show the cloud copy coming back down.
 */
package com.dorberix.cloud

import com.dorberix.QuizViewModel.ReportState
import com.dorberix.QuizViewModel.SyncState
import com.dorberix.data.QuizRepository.WrongQuestion
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class VipDataTest : CloudCase() {
    private val repo get() = app.repository

    @Test fun vipSyncUploadsThenRestoresSessionsWrongAnswersAndSettings() {
        val vm = signIn(vip = true)
        assertTrue(settings.isVip)
        // The session starts a minute ago and finishes 40 s later, so it lies wholly in the past.
        val start = System.currentTimeMillis() - 60_000
        runBlocking {
            val sid = repo.createSession(1L, start, "mixed")
            // One finished session plus one recorded wrong fact make the upload count 1 session
            // and 1 wrong answer.
            repo.finishSession(sid, start + 40_000, 4, 40, 39, listOf(WrongQuestion("7×8", 56, "54", "mul", 2500)), 1.0, 40.0)
            repo.recordWrong(1L, "7×8", 56, "mul", 2500)
        }
        settings.level = 3
        settings.levelUpdatedAt = start
        settings.noSettingsPin = true
        // Marking the settings dirty makes the sync upload them, and a successful sync clears the
        // flag.
        settings.settingsDirty = true
        vm.syncToCloud()
        until { vm.syncState.value is SyncState.Success }
        val up = vm.syncState.value as SyncState.Success
        assertEquals(1 to 1, up.sessions to up.wrong)
        assertFalse(settings.settingsDirty)

        // A new phone: nothing local, then the cloud's copy comes down.
        runBlocking { repo.clearAllLocalData() }
        settings.level = null
        settings.levelUpdatedAt = 0
        settings.noSettingsPin = false
        // Resetting the state makes the next wait see the second sync's Success rather than the
        // first one's.
        vm.resetSyncState()
        vm.syncToCloud()
        until { vm.syncState.value is SyncState.Success && vm.records.value.isNotEmpty() }
        // Nothing local is left to upload this round; the restored session, wrong answer and
        // settings are checked below.
        assertEquals(SyncState.Success(0, 0, 2), vm.syncState.value)
        val s = vm.records.value.single()
        assertEquals(listOf(start, 4L, 40L, 39L), listOf(s.startTime, s.levelReached.toLong(), s.totalQuestions.toLong(), s.correctCount.toLong()))
        assertEquals("7×8", runBlocking { repo.getTopWrong(1L) }.single().expr)
        assertEquals(3, settings.level)
        assertTrue(settings.noSettingsPin)
    }

    @Test fun syncRefusedForNonVip() {
        val vm = signIn()
        vm.syncToCloud()
        // There is no wait: a non-VIP user is refused locally before any request is made.
        assertEquals(SyncState.Error("云端同步为 VIP 功能"), vm.syncState.value)
        // The app still believes in a VIP the cloud no longer grants: the cloud refuses and the
        // app drops it.
        settings.isVip = true
        // With isVip forced on, the request reaches the stub, which refuses it, and the app then
        // turns isVip off.
        vm.syncToCloud()
        until { vm.syncState.value is SyncState.Error }
        assertEquals(SyncState.Error("VIP 已过期"), vm.syncState.value)
        assertFalse(settings.isVip)
    }

    @Test fun reportForVipOnly() {
        val vm = signIn(vip = true)
        vm.loadReport()
        until { vm.reportState.value is ReportState.Ready }
        val r = (vm.reportState.value as ReportState.Ready).data
        assertEquals("默认", r.profileName)
        // The report has seven day entries, and a fresh account shows no answers today.
        assertEquals(7, r.week.size)
        assertEquals(0, r.today.cnt)
        // Revoking VIP in the stub makes the next load end in NeedVip.
        stub.setVip(email, false)
        vm.loadReport()
        until { vm.reportState.value == ReportState.NeedVip }
    }

    @Test fun rankConsentSubmitAndLoad() {
        val vm = signIn()
        var done: Pair<Boolean, String?>? = null
        vm.setRankConsent(true, false) { ok, e -> done = ok to e }
        // Consent with the second flag false puts the rank state in ranked mode.
        until { done != null && vm.rankState.value.mode == "ranked" }
        assertEquals(true to null, done)

        // The score is submitted through ApiClient directly, and the stub stores 25 for 5 cleared
        // levels.
        val sent = runBlocking { api.submitChallengeRank(7, 5) }
        assertTrue(sent.ok)
        vm.loadRank()
        until { vm.rankState.value.myBest != null }
        val st = vm.rankState.value
        assertEquals(5 to 25, st.myBest!!.cleared to st.myBest!!.score)
        assertEquals(1, st.myRank)
        assertEquals(listOf("默认"), st.top.map { it.nickname })
        // As the only ranked player, this profile is rank 1 and falls in the top band.
        assertEquals("前 1%", st.band)
        assertNull(st.error)

        // A minor is kept off the board.
        vm.setRankConsent(false, true)
        until { vm.rankState.value.mode == "minor" && !vm.rankState.value.loading }
        assertTrue(vm.rankState.value.top.isEmpty() && vm.rankState.value.myRank == null)
    }
}
