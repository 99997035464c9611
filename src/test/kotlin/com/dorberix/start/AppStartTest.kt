/*
 * Starts MainActivity as a user would, under Robolectric, against a fresh CloudStub in every test,
 * and walks the first-start, navigation, time-lock, expired-token and busy-profile flows. The
 * order-0 rule runs before the compose rule launches the activity. It clears statics left by
 * earlier tests, starts the stub, points settings and VersionApi at it, and registers the account
 * with the code the stub keeps. For a test marked SignedIn it also logs in and writes the session
 * into settings. until() moves the main looper's clock forward in 50 ms steps, so delayed work
 * progresses while it waits, and tap() clicks only once a matching node is both clickable and
 * enabled.
 */
package com.dorberix.start

import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.dorberix.MainActivity
import com.dorberix.QuizApplication
import com.dorberix.QuizViewModel
import com.dorberix.data.AppDatabase
import com.dorberix.update.VersionApi
import kotlinx.coroutines.runBlocking
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.CloudStub

/** MainActivity as a user starts it, against a fresh CloudStub that holds one registered account. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /** The account is logged in before the start (privacy agreed); [busy]: another device holds its profile. */
    @Retention(AnnotationRetention.RUNTIME) annotation class SignedIn(val vip: Boolean = false, val busy: Boolean = false)

    private val email = "kid@example.com"
    private val pin = "pin-0123456789"
    /**
     * One stub per test instance; the rule starts it and always stops it when the test ends.
     */
    private val stub = CloudStub()
    private val app get() = ApplicationProvider.getApplicationContext<QuizApplication>()
    private val settings get() = app.settings

    @get:Rule(order = 0) val cloud = TestRule { base, d -> object : Statement() {
        override fun evaluate() {
            // Robolectric keeps statics from test to test: drop those that hold an earlier test's app
            for ((c, f) in listOf(ViewModelProvider.AndroidViewModelFactory::class.java to "_instance", AppDatabase::class.java to "INSTANCE"))
                // Each static field is made accessible and reset to null, so the next access
                // builds it again for this test's application.
                c.getDeclaredField(f).apply { isAccessible = true }.set(null, null)
            stub.start()
            settings.cloudUrl = stub.url
            VersionApi.manifestUrl = stub.url + "/download/app-version.json"
            stub.release = CloudStub.Release(versionCode = 88) // nothing newer unless a test offers it
            val api = app.apiClient
            runBlocking {
                check(api.sendCode(email, "register").first)
                // The stub keeps the emailed code in codes, so registration can use it without any
                // mail being sent.
                check(api.register(email, pin, stub.codes.getValue(email)).success)
                // Without SignedIn the test starts from a registered account that is not logged
                // in.
                val s = d.getAnnotation(SignedIn::class.java) ?: return@runBlocking
                if (s.vip) stub.setVip(email, true)
                val r = api.login(email, pin)
                settings.authEmail = email; settings.authToken = r.token; settings.userId = r.userId
                settings.isVip = r.isVip; settings.privacyAgreed = true
                // The client needs the token too, so the busy heartbeat below is authorised.
                api.authToken = r.token
                // Another device beats on the current profile first, so the app's own heartbeat
                // finds the profile busy.
                if (s.busy) check(!api.heartbeat("other-device", settings.currentProfileId).blocked)
            }
            // The stub is stopped even when the test fails.
            try { base.evaluate() } finally { stub.stop() }
        }
    } }

    /**
     * Order 1: the activity starts only after the stub is running and settings point at it.
     */
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /** Waits, letting the main looper's time pass too (the view model's work and delays run there). */
    private fun until(done: () -> Boolean) =
        rule.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); done() }

    /**
     * also adds conditions to the text match; by default it repeats that match.
     */
    private fun await(text: String, substring: Boolean = false, also: SemanticsMatcher = hasText(text, substring)) =
        until { rule.onAllNodes(hasText(text, substring) and also).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(text: String) {
        await(text, also = hasClickAction() and isEnabled())
        // onNode requires exactly one match, so the label must be unique among clickable nodes.
        val node = rule.onNode(hasText(text) and hasClickAction())
        runCatching { node.performScrollTo() }
        node.performClick()
        rule.waitForIdle()
    }

    private fun type(label: String, value: String) = rule.onNode(hasText(label) and hasSetTextAction()).performTextInput(value)

    /**
     * Back is sent through the activity's dispatcher on the UI thread, as a system back press
     * would be.
     */
    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    /** Opens a route from its button, sees [shows] there, and goes back. */
    private fun open(button: String, shows: String, substring: Boolean = false) { tap(button); await(shows, substring); back() }

    @Test fun firstStartAsksConsentThenOffersUpdateAndRegistrationAndLogsIn() {
        await("用户协议与隐私政策")
        assertFalse(settings.privacyAgreed)
        // The default Release offers version code 89, above the 88 set by the rule, so the consent
        // step is followed by an update prompt.
        stub.release = CloudStub.Release() // the update check runs only once consent is given
        tap("同意")
        assertTrue(settings.privacyAgreed)
        await("发现新版本 2.0.1")
        tap("稍后再说")
        // not required to log in: the first start continues as a guest, who is asked once to register
        assertTrue(settings.isGuest)
        tap("立即注册")
        assertTrue(settings.guestRegPromptShown)
        type("邮箱", email)
        type("密码（10-24位）", pin)
        tap("登录")
        await("个人中心")
        assertTrue(settings.isLoggedIn)
        assertFalse(settings.isGuest)
    }

    @Test @SignedIn(vip = true) fun everyTabAndRouteOpensAndBackOnTheFirstTabAsksToExit() {
        open("开始闪卡", "智能闪卡")
        open("查看学习报告", "学习报告")
        tap("闯关挑战")
        open("查看全国排行榜", "闯关排行榜")
        tap("初始化今日闯关计时")
        tap("加减闯关")
        await("请计算")
        // ViewModelProvider on the activity returns the same view model the screens use.
        val vm = ViewModelProvider(rule.activity)[QuizViewModel::class.java]
        val q = vm.gameState.value.currentQuestion!!
        // Any option other than q.ans is a wrong answer; the first one is taken.
        tap("${q.opts.first { it != q.ans }}") // a wrong answer ends the run
        await("闯关失败")
        tap("返回首页")
        await("口算练习") // the home page, route "main"
        open("⚙️", "进入设置需验证账号密码")
        tap("智能练习")
        await("开始闪卡")
        tap("专项练习")
        tap("训练模式")
        open("开始训练", "第 1/", true)
        back()
        tap("测试模式")
        open("加法测试", "交卷")
        back()
        tap("错题回顾")
        open("开始复习", "第 1/1 题", true) // the wrong answer of the run above
        back()
        tap("闯关模式")
        await("今日闯关情况")
        open("查看闯关历史", "闯关记录")
        // The settings gate shown earlier is skipped from here on.
        settings.noSettingsPin = true
        tap("个人中心")
        open("VIP 会员", "兑换码开通 / 续费")
        open("修改密码", "修改账号密码")
        open("关于", "版本 2.0.0（Build 88）")
        tap("暖米黄")
        assertEquals("warm", settings.eyeTheme)
        back()
        await("开始闪卡")
        back()
        // Back on the first tab asks before leaving; confirming finishes the activity.
        tap("退出")
        assertTrue(rule.activity.isFinishing)
    }

    @Test @SignedIn fun usedUpAppTimeLocksUntilTheAccountLogsIn() {
        // the first heartbeat takes the day's minutes and used time from the server
        until { settings.appMinutes == 60 }
        // 3,600 seconds are the whole 60 minutes, leaving no time for today.
        settings.appUsedSeconds = 3_600
        // Moves the compose clock on by 3.1 seconds before waiting for the lock screen.
        rule.mainClock.advanceTimeBy(3_100)
        await("今日使用时间已用完")
        type("密码", pin)
        tap("解锁")
        await("开始闪卡")
        assertTrue(settings.sessionUnlocked)
    }

    @Test @SignedIn fun expiredTokenAsksToLogInAgain() {
        await("开始闪卡")
        // The next call with a Bearer token now gets a 401.
        stub.expireTokens(email)
        tap("闯关挑战") // its daily status is read from the server
        await("登录已过期")
        tap("重新登录")
        await("游客体验")
        assertFalse(settings.isLoggedIn)
        // The forced logout keeps the email, so only the password is needed to log in again.
        assertEquals(email, settings.authEmail)
    }

    @Test @SignedIn(busy = true) fun profileInUseElsewhereShowsTheBusyScreenWithTheProfiles() {
        // Both texts are matched as substrings of longer labels.
        await("正在其他设备使用", true)
        await("他机使用中", true)
    }
}
