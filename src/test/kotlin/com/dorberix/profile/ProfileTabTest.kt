/*
 * Drives the profile tab's screens through the app's own NavHost under Robolectric, with a
 * CloudStubRule answering for the server, and checks both what is shown and what is written to the
 * shared settings. Each test signs in through the rule when it needs to and then calls show(),
 * which builds a fresh QuizViewModel and sets the content. show() must run before any helper that
 * touches nav or vm, because both are assigned only there. The theme and loggedIn states belong to
 * the test and are handed to the NavHost, so assertions can read back what the screens wrote.
 * waitFor() idles the main looper on every poll, so work posted to it runs between checks.
 */
package com.dorberix.profile

import android.content.Intent
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.dorberix.CloudStubRule
import com.dorberix.QuizApplication
import com.dorberix.QuizViewModel
import com.dorberix.ui.MathQuizNavHostContent
import com.dorberix.ui.theme.EyeThemeRoot
import com.dorberix.ui.theme.ThemeWarmBeige
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The profile tab's screens (settings, about, VIP, profiles) in the app's NavHost against the CloudStub. */
@RunWith(RobolectricTestRunner::class)
class ProfileTabTest {
    private val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * The Robolectric application, read as QuizApplication; settings are read through it on every
     * access rather than kept.
     */
    private val app: QuizApplication = ApplicationProvider.getApplicationContext()
    private val settings get() = app.settings
    private val email = "kid@example.com"
    /**
     * The account's password; the PIN-lock test types a different one first to get the refusal.
     */
    private val pin = "pin-0123456789"
    /**
     * Owned by the test and passed to both EyeThemeRoot and the NavHost; it starts at "bean", and
     * choosing a theme on screen writes "warm" into it.
     */
    private val theme = mutableStateOf("bean")
    /**
     * The NavHost sets this to false on logout, which the logout test waits for.
     */
    private val loggedIn = mutableStateOf(true)
    private lateinit var nav: NavHostController
    private lateinit var vm: QuizViewModel
    /**
     * Rewritten on every composition of the themed root, so after a theme change and an idle it
     * holds the new scheme's background.
     */
    private var background = Color.Unspecified

    @get:Rule val cloud = CloudStubRule(compose)

    /** Registers and logs in, saving the session as the login screen does. */
    private fun signIn(vip: Boolean) = cloud.signIn(email, pin, vip)

    /** The app's NavHost under its eye theme, opened at [route]. */
    private fun show(route: String) {
        // A new view model for each show(), so no state carries over between tests.
        vm = QuizViewModel(app)
        compose.setContent {
            EyeThemeRoot(theme.value) {
                background = MaterialTheme.colorScheme.background
                nav = rememberNavController()
                MathQuizNavHostContent(nav, settings, vm, theme, loggedIn, mutableStateOf(false), mutableStateOf(false))()
            }
        }
        // Navigates only once the first composition is idle, because nav is assigned inside
        // setContent.
        compose.runOnIdle { nav.navigate(route) }
    }

    /**
     * Gives up after 10 seconds.
     */
    private fun waitFor(done: () -> Boolean) =
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); done() }

    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    /**
     * onLast takes the last node with the text, such as a dialog's button that repeats the label
     * of the control that opened it; performScrollTo fails outside a scrolling container, which
     * runCatching ignores.
     */
    private fun click(text: String) = compose.onAllNodes(hasText(text)).onLast().run { runCatching { performScrollTo() }; performClick() }
    private fun switch(label: String) = compose.onNode(isToggleable() and hasText(label)).performScrollTo()
    /**
     * index counts slider nodes in tree order: 0 is the quiz minutes and 1 the app minutes, as the
     * first test asserts.
     */
    private fun slide(index: Int, to: Float) = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[index]
        .performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(to) }

    @Test fun pinLockThenTimesAndAgeGroupFollow() {
        signIn(vip = true)
        show("tab_profile")
        assertTrue(shown("进入设置需验证账号密码") && !shown("每日时长"))
        // A wrong password is tried first, so the refusal message must appear before the right one
        // opens settings.
        compose.onNode(hasSetTextAction()).performTextInput("pin-9999999999")
        click("进入设置")
        waitFor { shown("密码错误") }
        compose.onNode(hasSetTextAction()).performTextInput(pin)
        click("进入设置")
        waitFor { shown("每日时长") }
        assertTrue(settings.settingsAuthed)

        slide(0, 30f)
        assertEquals(30, settings.quizMinutes)
        slide(1, 60f)
        assertEquals(60, settings.appMinutes)
        switch("闯关不限时").performClick()
        switch("App 不限时").performClick()
        // Any change made here also marks settings as dirty.
        assertTrue(settings.quizUnlimited && settings.appUnlimited && settings.settingsDirty)

        click("年龄段")
        click("三年级")
        waitFor { shown("三年级") && !shown("选择年龄段") }
        assertEquals("grade3", settings.ageGroup)
    }

    @Test fun freeUserSettingsThemeSmartContentAndLogout() {
        signIn(vip = false)
        // Skips the PIN gate, so the settings open directly.
        settings.noSettingsPin = true
        show("tab_profile")
        waitFor { shown("每日时长") }
        // A non-VIP account cannot switch on unlimited quiz time.
        switch("闯关不限时").assertIsNotEnabled()

        switch("智能闪卡：乘除").performClick()
        assertTrue(settings.smartContentAdd && !settings.smartContentMul)

        click("暖米黄")
        // Lets the theme change recompose before background is compared.
        compose.waitForIdle()
        assertEquals("warm", theme.value)
        assertEquals("warm", settings.eyeTheme)
        assertEquals(ThemeWarmBeige.background, background)

        click("退出登录")
        // Cancelling the confirmation keeps the session; only the second attempt, confirmed with
        // 退出, logs out.
        click("取消")
        assertTrue(settings.isLoggedIn)
        click("退出登录")
        click("退出")
        waitFor { !loggedIn.value }
        assertFalse(settings.isLoggedIn)
        assertEquals("tab_smart", nav.currentDestination?.route)
    }

    @Test fun aboutFindsTheServedUpdateAndStartsTheInstaller() {
        // With install permission granted, 立即更新 goes straight to the installer intent.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        show("about")
        click("检测更新")
        waitFor { shown("立即更新") }
        assertTrue(shown("发现新版本 2.0.1"))
        click("立即更新")
        val activity = shadowOf(compose.activity)
        waitFor { activity.peekNextStartedActivity() != null }
        val intent = activity.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
    }

    @Test fun vipRedeemRefusedAndAlipayLeftUnpaid() {
        signIn(vip = false)
        show("vip")
        compose.onNode(hasSetTextAction()).performTextInput("CODE-1234")
        click("兑换")
        waitFor { shown("兑换失败：兑换码无效或已使用") }
        click("月卡")
        waitFor { shown("已取消支付") }
        assertFalse(settings.isVip)
        assertTrue(shown("未开通 VIP"))
    }

    @Test fun profilesCreatedRenamedSwitchedAndDeleted() {
        signIn(vip = true)
        show("main")
        // Profiles are loaded explicitly before the chooser is opened.
        vm.loadProfiles()
        waitFor { shown("默认") }
        click("默认")
        // A blank name is tried first; the toast count checked at the end shows it was refused
        // before any request was made.
        compose.onNode(hasSetTextAction()).performTextInput("  ")
        click("新建")
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput("小明")
        click("新建")
        waitFor { vm.profiles.value.size == 2 && shown("小明") }

        // The last rename button belongs to the newly created profile.
        compose.onAllNodes(hasText("重命名")).onLast().performClick()
        compose.onNode(hasSetTextAction() and hasText("小明")).performTextClearance()
        compose.onAllNodes(hasSetTextAction()).onLast().performTextInput("小红")
        click("保存")
        waitFor { vm.profiles.value.any { it.nickname == "小红" } && shown("小红") }

        val id = vm.profiles.value.first { it.nickname == "小红" }.id
        click("小红")
        waitFor { settings.currentProfileId == id && !shown("监视者档案") }

        click("小红")
        click("删除")
        // The second 删除 confirms the dialog opened by the first.
        click("删除")
        waitFor { vm.profiles.value.size == 1 }
        // Deleting the current profile moves the current id to the one profile that remains.
        assertEquals(vm.profiles.value.single().id, settings.currentProfileId)
        // The blank name never reached the server, which would have refused it with a toast.
        assertEquals(0, ShadowToast.shownToastCount())
    }
}
