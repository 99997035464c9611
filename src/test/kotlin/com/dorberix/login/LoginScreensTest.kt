/*
 * Drives the login, register, password reset, guest, policy link and change-password screens
 * through their UI under Robolectric against the CloudStub held by CloudStubRule. Each test checks
 * the messages shown and then the outcome in settings or on the stub server. The helpers find text
 * fields by their label and other nodes by their text, and waitFor runs the main looper on every
 * poll so work posted there can finish. Mailed verification codes are read from stub.codes, and
 * app.apiClient.login afterwards confirms which password the server now accepts.
 */
package com.dorberix.login

import android.os.Looper
import androidx.compose.material3.Text
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.buildAnnotatedString
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import com.dorberix.CloudStubRule
import com.dorberix.QuizApplication
import com.dorberix.ui.ChangePasswordRoute
import com.dorberix.ui.PRIVACY_URL
import com.dorberix.ui.TERMS_URL
import com.dorberix.ui.screens.ClosePolicyWebAction
import com.dorberix.ui.screens.LoginScreen
import com.dorberix.ui.screens.PolicyLinkClick
import com.dorberix.ui.screens.PolicyWebDialog
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubserver.CloudStub

/** The login, register, reset, guest, policy and change-password screens against the CloudStub. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class LoginScreensTest {
    private val compose = createComposeRule()
    private val app: QuizApplication = ApplicationProvider.getApplicationContext()
    /**
     * Read through a getter, so each use sees the application's current settings object.
     */
    private val settings get() = app.settings
    private val email = "kid@example.com"
    /**
     * 14 characters, inside the 10 to 24 the password labels ask for.
     */
    private val pin = "pin-0123456789"
    /**
     * These count calls to the logged-in and guest callbacks that showLogin hands to LoginScreen.
     */
    private var loggedIn = 0
    private var guest = 0

    @get:Rule val cloud = CloudStubRule(compose)
    private val stub get() = cloud.stub

    /**
     * Registers the fixed email and pin on the stub before the screen is shown.
     */
    private fun account() = cloud.register(email, pin)

    private fun showLogin() = compose.setContent { LoginScreen(settings, { loggedIn++ }, { guest++ }) }

    /**
     * Polls for up to 10 s, idling the Robolectric main looper on each poll, since work queued
     * there does not run on its own while the test thread waits.
     */
    private fun waitFor(done: () -> Boolean) =
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); done() }

    /**
     * Fetching all matching nodes gives a plain boolean for zero or many matches instead of an
     * assertion failure.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /**
     * A field is matched by being editable and showing its label as text, so the label must match
     * exactly as displayed.
     */
    private fun field(label: String): SemanticsNodeInteraction = compose.onNode(hasSetTextAction() and hasText(label))

    private fun type(label: String, text: String) = field(label).performTextInput(text)

    /**
     * Scrolls the node into view first by default; callers pass false for nodes that
     * performScrollTo cannot handle, such as those in a dialog or on a screen that does not
     * scroll.
     */
    private fun click(text: String, scroll: Boolean = true) =
        compose.onNodeWithText(text).apply { if (scroll) performScrollTo() }.performClick()

    @Test fun logInWithWrongThenRightPin() {
        account()
        // Starting as a guest shows that a successful login clears the guest flag.
        settings.isGuest = true
        showLogin()
        type("邮箱", email)
        type("密码（10-24位）", "pin-9999999999")
        click("登录")
        waitFor { shown("账号或密码错误") }
        assertFalse(settings.isLoggedIn)
        // Clearing the password must hide the earlier error before the right pin is typed.
        field("密码（10-24位）").performTextClearance()
        assertFalse(shown("账号或密码错误"))
        type("密码（10-24位）", pin)
        click("登录")
        waitFor { loggedIn == 1 }
        assertTrue(settings.isLoggedIn && !settings.isGuest && settings.userId > 0)
        assertEquals(email, settings.authEmail)
    }

    @Test fun registerWithMailedCodeAfterCountdownAndConsent() {
        showLogin()
        click("没有账号？去注册")
        // With the email still empty, the code request is refused with a message and nothing
        // reaches the stub.
        click("获取验证码")
        waitFor { shown("请先输入正确的邮箱地址") }
        assertTrue(stub.codes.isEmpty())
        type("邮箱", email)
        type("密码（10-24位）", pin)
        click("获取验证码")
        // The button turns into a 60-second countdown and stays disabled; seeing 59s shows that it
        // ticks.
        waitFor { shown("60s") }
        compose.onNodeWithText("60s").assertIsNotEnabled()
        waitFor { shown("59s") }
        type("验证码", stub.codes.getValue(email))
        click("注册并登录")
        // Registration is refused until the consent box is ticked.
        waitFor { shown("请先阅读并同意《用户协议》和《隐私政策》") }
        // The consent checkbox is the only toggleable node on this screen.
        compose.onNode(isToggleable()).performClick()
        click("注册并登录")
        waitFor { loggedIn == 1 }
        assertTrue(settings.isLoggedIn)
        // A login straight to the server shows the account now exists with this pin.
        assertTrue(runBlocking { app.apiClient.login(email, pin).success })
    }

    @Test fun resetForgottenPin() {
        account()
        showLogin()
        click("忘记密码")
        type("邮箱", email)
        type("新密码（10-24位）", "pin-2222222222")
        type("确认密码", "pin-2222222222")
        click("获取验证码")
        waitFor { stub.codes.containsKey(email) }
        type("验证码", stub.codes.getValue(email))
        click("重置密码")
        // After the reset the screen returns to login with a success message.
        waitFor { shown("密码已重置，请用新密码登录") }
        assertTrue(shown("登录"))
        runBlocking {
            // The old pin is rejected and only the new one works.
            assertFalse(app.apiClient.login(email, pin).success)
            assertTrue(app.apiClient.login(email, "pin-2222222222").success)
        }
    }

    /** The consent text's link handler and the page it opens. Robolectric's legacy text layout maps every tap on
     *  a ClickableText to offset 0 or its end, so the handler is given the link's offset directly. */
    @Test fun policyLinkOpensThePageAndCloseShutsIt() {
        val web = mutableStateOf<Pair<String, String>?>(null)
        val agree = mutableStateOf(false)
        // "同意" takes offsets 0 and 1, and the link tagged "privacy" covers "《隐私政策》" from offset 2
        // on.
        val text = buildAnnotatedString { append("同意"); pushStringAnnotation("privacy", PRIVACY_URL); append("《隐私政策》"); pop() }
        // The dialog is composed only while web holds a title and URL, and its close action is
        // given the same state to clear.
        compose.setContent { web.value?.let { (title, url) -> PolicyWebDialog(title, url, ClosePolicyWebAction(web)) } }
        // Offset 0 lies outside the link, so the tap only sets agree and opens no page.
        PolicyLinkClick(text, TERMS_URL, PRIVACY_URL, web, agree)(0)
        assertTrue(agree.value && web.value == null)
        // Offset 3 falls inside the link, so web is set to the title and PRIVACY_URL.
        PolicyLinkClick(text, TERMS_URL, PRIVACY_URL, web, agree)(3)
        waitFor { shown("《隐私政策》") }
        assertEquals(PRIVACY_URL, web.value?.second)
        click("关闭", false)
        waitFor { !shown("关闭") }
        assertEquals(null, web.value)
    }

    @Test fun promoShowsAndGuestModeIsChosen() {
        // The active promo's texts are expected on screen joined by "  ·  ".
        stub.promo = CloudStub.Promo(active = true, texts = listOf("新用户送七天", "邀请有礼"))
        showLogin()
        waitFor { shown("新用户送七天  ·  邀请有礼") }
        // Choosing guest mode calls the guest callback once and leaves the user logged out.
        click("游客体验")
        assertEquals(1, guest)
        assertTrue(settings.isGuest && !settings.isLoggedIn)
    }

    @Test fun changePasswordWithMailedCode() {
        account()
        settings.authEmail = email
        // The token from a real login on the stub is stored, so the screen's requests carry a
        // valid session.
        settings.authToken = runBlocking { app.apiClient.login(email, pin).token }
        // A minimal nav host: home first, then change_password pushed on top, so a successful
        // change shows home again.
        compose.setContent {
            val nav = rememberNavController()
            NavHost(nav, "home") {
                composable("home") { Text("home") }
                // ChangePasswordRoute returns a composable destination body, called here with the
                // nav scope and the back stack entry.
                composable("change_password") { ChangePasswordRoute(nav, settings)(this, it) }
            }
            // Navigating from a LaunchedEffect runs it once, after the nav graph exists.
            LaunchedEffect(Unit) { nav.navigate("change_password") }
        }
        waitFor { shown("修改账号密码") }
        type("当前密码", pin)
        type("新密码 (10-24 位)", "pin-3333333333")
        type("确认新密码", "pin-3333333333")
        click("发送验证码", false)
        waitFor { stub.codes.containsKey(email) }
        type("邮箱验证码", stub.codes.getValue(email))
        click("确认修改", false)
        // Confirming pops back to home, and the new password is then accepted by the server.
        waitFor { shown("home") }
        assertTrue(runBlocking { app.apiClient.login(email, "pin-3333333333").success })
    }
}
