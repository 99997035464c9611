/*
 * Holds the app's top-level UI state in MutableStates that are seeded once from SettingsManager,
 * and picks one of three screens: the lock screen, the login gate or the home scaffold with its
 * NavHost. Side effects run as keyed LaunchedEffects whose work lives in small handler classes
 * given these states. The consent, policy, guest-registration, expired-login, update and exit
 * dialogs are composed after the chosen screen, whichever one is showing.
 */
package com.dorberix.ui

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.dorberix.QuizApplication
import com.dorberix.QuizViewModel
import com.dorberix.SettingsManager
import com.dorberix.ui.screens.HomeScaffold
import com.dorberix.ui.screens.LockScreenLogin
import com.dorberix.ui.screens.LoginScreen
import com.dorberix.ui.screens.PasswordPanel
import com.dorberix.ui.screens.PolicyWebDialog
import com.dorberix.ui.screens.UpdateAvailableDialog
import com.dorberix.update.ChannelUpdaterFactory
import com.dorberix.update.RemoteVersion

/**
 * The app's content: login gate (or guest mode), home tabs with the NavHost, the app-time lock,
 * the busy-profile overlay and the app-wide dialogs. [onEyeThemeChange] applies a new eye theme key.
 */
@Composable
fun MathQuizAppContent(onEyeThemeChange: (String) -> Unit) {
    val context = LocalContext.current
    // The cast throws ClassCastException if the application is not a QuizApplication.
    val app = context.applicationContext as QuizApplication
    val settings = app.settings
    val navController = rememberNavController()
    val vm: QuizViewModel = viewModel()
    // These initial values are read only once while the composable stays composed. Later changes
    // reach the UI only through writes to these states, not by rereading settings.
    val isLoggedIn = remember { mutableStateOf(settings.isLoggedIn) }
    val isGuest = remember { mutableStateOf(settings.isGuest) }
    val needLogin = remember { mutableStateOf(settings.needsLogin) }
    val eyeThemeKey = remember { mutableStateOf(settings.eyeTheme) }
    val showPrivacyDialog = remember { mutableStateOf(!settings.privacyAgreed) }
    val policyWeb = remember { mutableStateOf<Pair<String, String>?>(null) }
    val showGuestRegPrompt = remember { mutableStateOf(false) }
    val showExitConfirm = remember { mutableStateOf(false) }
    val isLocked = remember { mutableStateOf(false) }
    val updatePrompt = remember { mutableStateOf<RemoteVersion?>(null) }
    val homeTab = remember(calculation = InitialHomeTabState)
    val authExpired by vm.authExpired.collectAsState()
    val busy by vm.heartbeatBlocked.collectAsState()
    val hbInfo = vm.heartbeatBlockInfo.collectAsState()
    val hbProfiles = vm.profiles.collectAsState()
    // Null while no destination is on the back stack, for example while the login or lock screen
    // replaces the NavHost.
    val route = navController.currentBackStackEntryAsState().value?.destination?.route
    val lifecycleOwner = LocalLifecycleOwner.current
    // Example: isLoggedIn false, isGuest true and needLogin false give false, so a guest reaches
    // the home tabs. needLogin true forces login even for a logged-in user.
    val showLogin = needLogin.value || (!isLoggedIn.value && !isGuest.value)

    // A theme picked in the settings reaches MathQuizApp, which recomposes the theme root.
    LaunchedEffect(eyeThemeKey.value) { onEyeThemeChange(eyeThemeKey.value) }
    // Keyed on Unit, so this effect and the lock effect start once and are cancelled only when
    // this composable leaves.
    LaunchedEffect(Unit) { checkGuestFallback(settings, isLoggedIn, needLogin, isGuest) }
    LaunchedEffect(Unit) { SessionLockEffect(settings, vm, isLocked).run() }
    LaunchedEffect(route) { routeToTab(route)?.let { homeTab.value = it } }
    // Keyed on the privacy flag, so the update block is cancelled and restarted when the consent
    // dialog closes.
    LaunchedEffect(showPrivacyDialog.value, block = UpdateCheckOnStart(settings, context, app, ChannelUpdaterFactory.get(), updatePrompt))
    // Runs only when busy turns true, and its coroutine is cancelled if busy turns false first.
    LaunchedEffect(busy) { if (busy) MathQuizLoadProfilesEffect(vm, hbProfiles)(this) }
    LaunchedEffect(isGuest.value, showLogin, showPrivacyDialog.value) {
        // The first argument is true only when neither the login gate nor the privacy dialog is
        // showing.
        GuestPromptEffect(!showLogin && !showPrivacyDialog.value, settings, isGuest, showGuestRegPrompt).run()
    }
    DisposableEffect(lifecycleOwner, effect = LifecycleObserverEffect(lifecycleOwner, vm, isLoggedIn, isGuest))

    // The lock check comes first, so a locked session shows the lock screen even when login is
    // also pending.
    when {
        isLocked.value -> SessionLockScreen(settings, isLocked)
        showLogin -> LoginScreen(
            settings,
            onLoginSuccess = ReturnToLoggedInAction(vm, settings, isGuest, isLoggedIn, needLogin, navController),
            onGuestMode = GuestModeAction(isGuest, needLogin)
        )
        else -> {
            // Other tabs pop back to tab_smart; back there asks before leaving the app.
            BackHandler(enabled = route == "tab_smart", onBack = ExitConfirmAction(showExitConfirm))
            // These handler classes are called, not passed: a @Composable lambda value is compiled
            // to another function type than the class implements.
            HomeScaffold(route, homeTab.value, HomeTabSelection(navController, homeTab), settings) {
                MathQuizNavHostContent(navController, settings, vm, eyeThemeKey, isLoggedIn, isGuest, needLogin)()
            }
            // While busy, this covers the available size with a dark backdrop whose alpha byte is
            // 0xF0, so it is mostly opaque, and holds the busy-profile status.
            if (busy) Box(Modifier.fillMaxSize().background(Color(0xF0111827))) {
                BusyStatusContent(hbInfo, hbProfiles, vm)()
            }
        }
    }

    // The dialog stays up while showPrivacyDialog is true. Its only button is
    // PrivacyAgreeButtonContent, which receives that state.
    if (showPrivacyDialog.value) AlertDialog(
        onDismissRequest = MathQuizNoOpAction,
        title = { Text("用户协议与隐私政策", fontWeight = FontWeight.Bold) },
        text = {
            Column {
                Text("感谢使用！在联网使用前，请阅读并同意《用户协议》和《隐私政策》。我们仅在提供服务所需时收集账号与练习数据。", fontSize = 14.sp)
                Row {
                    // Each link stores a (title, url) pair. PolicyWebDialog below opens for it,
                    // and its close callback sets the pair back to null.
                    TextButton(onClick = { policyWeb.value = "用户协议" to TERMS_URL }) { Text("《用户协议》") }
                    TextButton(onClick = { policyWeb.value = "隐私政策" to PRIVACY_URL }) { Text("《隐私政策》") }
                }
            }
        },
        confirmButton = { PrivacyAgreeButtonContent(settings, showPrivacyDialog)() }
    )
    policyWeb.value?.let { (title, url) -> PolicyWebDialog(title, url) { policyWeb.value = null } }
    if (showGuestRegPrompt.value) AlertDialog(
        onDismissRequest = MathQuizGuestRegPromptDismissFromDialog(settings, showGuestRegPrompt),
        title = { Text("注册账号") },
        text = { Text("游客模式的练习记录只保存在本机。注册后可保存进度、多设备同步。") },
        confirmButton = { MathQuizGuestRegButton(settings, showGuestRegPrompt, isGuest, isLoggedIn)() },
        dismissButton = { MathQuizGuestPromptButton(settings, showGuestRegPrompt)() }
    )
    // authExpired comes from the view model's flow. The only button is the logout one, which
    // receives every state a logout writes.
    if (authExpired) AlertDialog(
        onDismissRequest = MathQuizNoOpAction,
        title = { Text("登录已过期") },
        text = { Text("登录状态已失效，请重新登录。") },
        confirmButton = { MathQuizLogoutButton(vm, settings, navController, isLoggedIn, isGuest, needLogin)() }
    )
    updatePrompt.value?.let { UpdateAvailableDialog(it) { updatePrompt.value = null } }
    // Finishing works only when the context is an Activity. Otherwise the safe cast yields null
    // and nothing happens.
    if (showExitConfirm.value) AlertDialog(
        onDismissRequest = { showExitConfirm.value = false },
        title = { Text("退出应用") },
        text = { Text("确定要退出吗？") },
        confirmButton = { TextButton(onClick = { (context as? Activity)?.finish() }) { Text("退出") } },
        dismissButton = { TextButton(onClick = { showExitConfirm.value = false }) { Text("取消") } }
    )
}

/** 今日使用时间用完后的锁定页：输入账号密码解锁本次使用。 */
@Composable
private fun SessionLockScreen(settings: SettingsManager, isLocked: MutableState<Boolean>) {
    // The entry state lives only while the lock screen is composed, so it starts empty each time
    // the lock appears.
    val pin = remember { mutableStateOf("") }
    val verifying = remember { mutableStateOf(false) }
    val errorText = remember { mutableStateOf("") }
    val showError = remember { mutableStateOf(false) }
    PasswordPanel("今日使用时间已用完", "请家长输入账号密码解锁", "解锁", pin, verifying, errorText, showError) {
        // A null authEmail is passed on as an empty string.
        LockScreenLogin(settings, settings.authEmail ?: "", UnlockSessionAction(settings, isLocked),
            pin, verifying, errorText, showError)()
    }
}
