/*
 * Builds the settings page, gated behind an account-password check for signed-in users, and keeps
 * its edits in step with SettingsManager and the cloud. SettingsScreen picks PasswordPanel or
 * SettingsContent from login state, the lock flag and a verified flag. PasswordPanel only shows
 * the form and launches a check supplied by the caller. SettingsContent copies each setting into
 * remembered Compose state once and edits that state from its controls. Time, age-group and lock
 * changes then go through commit, which writes them back, marks them dirty and schedules a
 * debounced sync through the view model.
 */
package com.dorberix.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.dorberix.QuizViewModel
import com.dorberix.SettingsManager
import com.dorberix.engine.AGE_GROUP_LABEL
import com.dorberix.engine.AGE_ORDER
import com.dorberix.ui.theme.eyeThemeOf
import com.dorberix.ui.theme.eyeThemeOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// ======================================================================
// 设置页（「我的」tab 与 settings 路由共用）：账号、闯关/应用时长（VIP 可自定义）、年龄段、
// 智能闪卡内容、护眼主题、设置页密码保护，以及修改密码 / 关于 / VIP 入口与退出登录。
// ======================================================================

@Composable
fun SettingsScreen(
    navController: NavController,
    settings: SettingsManager,
    viewModel: QuizViewModel,
    onLogout: () -> Unit = SettingsScreenIgnoreLogout,
    onGuest: () -> Unit = SettingsScreenIgnoreGuest,
    onEyeThemeChange: (String) -> Unit = SettingsScreenIgnoreString,
) {
    // 读取 vipTick，使会员状态变化时重新组合
    viewModel.vipTick.collectAsState().value
    val isGuest = settings.isGuest
    // A guest never counts as logged in, even when settings.isLoggedIn is true. So guests see no
    // account email, no password change, no lock card and no logout, and get the login/register
    // button instead.
    val isLoggedIn = settings.isLoggedIn && !isGuest
    // 离开设置页即清除本次密码验证，下次进入重新验证
    DisposableEffect(Unit) { SettingsDisposeEffect(settings) }

    val pinInput = remember { mutableStateOf("") }
    val pinVerifying = remember { mutableStateOf(false) }
    // Seeded from settings.settingsAuthed, so a check already passed skips the panel. Because it
    // is remembered, it only turns true here through the check built below.
    val pinVerified = remember { mutableStateOf(settings.settingsAuthed) }
    val pinErrorText = remember { mutableStateOf("") }
    val pinError = remember { mutableStateOf(false) }
    // 进入时读取一次，页内切换开关下次进入才生效
    val pinFree = remember { settings.noSettingsPin }
    // 已登录且未关闭密码保护时，先验证账号密码（游客没有密码，不锁）
    if (isLoggedIn && !pinFree && !pinVerified.value) {
        val email = settings.authEmail.orEmpty()
        // The verifying, error and verified states live here rather than in the panel, so the
        // check can update them. Setting pinVerified true recomposes this screen into
        // SettingsContent.
        PasswordPanel("进入设置需验证账号密码", email, "进入设置", pinInput, pinVerifying, pinErrorText, pinError) {
            // SettingsPinLogin is called to build a suspend action from the current states. That
            // action is invoked at once, inside the coroutine the panel launched.
            SettingsPinLogin(email, settings, pinInput, pinVerifying, pinVerified, pinErrorText, pinError)()
        }
    } else {
        SettingsContent(navController, settings, viewModel, isLoggedIn, isGuest, onLogout, onGuest, onEyeThemeChange)
    }
}

/** 账号密码验证页（设置页入口、当日时间用完后的解锁共用）：提交时运行 [check]。 */
@Composable
internal fun PasswordPanel(
    title: String,
    hint: String,
    buttonLabel: String,
    pinInput: MutableState<String>,
    pinVerifying: MutableState<Boolean>,
    pinErrorText: MutableState<String>,
    pinError: MutableState<Boolean>,
    check: suspend () -> Unit,
) {
    // This scope is tied to the panel's composition, so a running check is cancelled if the panel
    // leaves the screen.
    val scope = rememberCoroutineScope()
    Column(
        Modifier.fillMaxSize().screenTopInset().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("🔒", fontSize = 40.sp)
        Spacer(Modifier.height(8.dp))
        Text(title, fontSize = SettingsType.TITLE, fontWeight = FontWeight.Bold)
        Text(hint, style = SettingsType.hint())
        Spacer(Modifier.height(16.dp))
        // Typing clears the error flag, so a stale error disappears as soon as the user edits. The
        // message text itself stays in pinErrorText.
        OutlinedTextField(
            value = pinInput.value,
            onValueChange = { pinInput.value = it; pinError.value = false },
            label = { Text("密码") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth(),
        )
        if (pinError.value) {
            Text(pinErrorText.value, color = MaterialTheme.colorScheme.error, fontSize = SettingsType.SUB)
        }
        Spacer(Modifier.height(12.dp))
        // pinVerifying is set before launching, so the button disables at once and a double tap
        // cannot start two checks. The panel never clears the flag, so check must reset it or the
        // button stays disabled. An empty password also keeps the button disabled.
        Button(
            onClick = {
                pinVerifying.value = true
                scope.launch { check() }
            },
            enabled = !pinVerifying.value && pinInput.value.isNotEmpty(),
            modifier = Modifier.fillMaxWidth().height(48.dp),
            shape = RoundedCornerShape(12.dp),
        ) { Text(if (pinVerifying.value) "验证中…" else buttonLabel) }
    }
}

@Composable
private fun SettingsContent(
    navController: NavController,
    settings: SettingsManager,
    vm: QuizViewModel,
    isLoggedIn: Boolean,
    isGuest: Boolean,
    onLogout: () -> Unit,
    onGuest: () -> Unit,
    onEyeThemeChange: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val isVip = settings.isVip
    // Each value is copied from SettingsManager once, on first composition. Changes made elsewhere
    // do not reach these states until the page is recreated.
    val quizMin = remember { mutableIntStateOf(settings.quizMinutes) }
    val quizUnlimited = remember { mutableStateOf(settings.quizUnlimited) }
    val appMin = remember { mutableIntStateOf(settings.appMinutes) }
    val appUnlimited = remember { mutableStateOf(settings.appUnlimited) }
    val selectedAgeGroup = remember { mutableStateOf(settings.ageGroup.orEmpty()) }
    val noSettingsPin = remember { mutableStateOf(settings.noSettingsPin) }
    val noPinToggled = remember { mutableStateOf(false) }
    // Holds the pending delayed sync, so commit can cancel it when another change arrives.
    val syncDebounceJob = remember { mutableStateOf<Job?>(null) }
    val showAgePicker = remember { mutableStateOf(false) }
    val smartAdd = remember { mutableStateOf(settings.effectiveSmartContent.add) }
    val smartMul = remember { mutableStateOf(settings.effectiveSmartContent.mul) }
    val eyeTheme = remember { mutableStateOf(settings.eyeTheme) }
    val showLogoutConfirm = remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().screenTopInset().padding(horizontal = 16.dp).verticalScroll(rememberScrollState())) {
        Spacer(Modifier.height(12.dp))
        Text("设置", fontSize = SettingsType.SCREEN_TITLE, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))

        // 账号
        SettingsCard("账号") {
            Text(if (isLoggedIn) settings.authEmail.orEmpty() else if (isGuest) "游客模式" else "未登录", style = SettingsType.value())
            SettingsRow("VIP 会员", if (isVip) "已开通" else "未开通", VipNavigateAction(navController))
            if (isLoggedIn) SettingsRow("修改密码", "", ChangePasswordNavigateAction(navController))
        }

        // 每日时长：免费版固定，VIP 可自定义并关闭限时
        SettingsCard("每日时长") {
            Text("闯关时长", fontSize = SettingsType.BODY)
            // Free users see the switch but cannot flip it, since enabled is isVip.
            SwitchRow("闯关不限时", quizUnlimited.value, isVip) { on ->
                quizUnlimited.value = on
                commit(settings, scope, quizMin, quizUnlimited, appMin, appUnlimited, selectedAgeGroup, noSettingsPin,
                    syncDebounceJob, vm, quizUnlimitedValue = on)
            }
            if (!quizUnlimited.value) {
                Text("${quizMin.intValue} 分钟/日", fontSize = SettingsType.ROW_VALUE, color = SettingsType.rowValueColor())
                // steps = 10 adds ten stops between the ends, giving twelve values five minutes
                // apart: 5, 10, up to 60. Dragging changes only the local state; settings are
                // written once, when the drag ends.
                Slider(
                    value = quizMin.intValue.toFloat(),
                    onValueChange = { quizMin.intValue = it.toInt() },
                    onValueChangeFinished = {
                        commit(settings, scope, quizMin, quizUnlimited, appMin, appUnlimited, selectedAgeGroup, noSettingsPin,
                            syncDebounceJob, vm, quizMinValue = quizMin.intValue)
                    },
                    valueRange = 5f..60f, steps = 10, enabled = isVip,
                )
            }
            Text("App 使用时长", fontSize = SettingsType.BODY)
            SwitchRow("App 不限时", appUnlimited.value, isVip,
                AppUnlimitedToggle(appUnlimited, settings, scope, quizMin, quizUnlimited, appMin, selectedAgeGroup, noSettingsPin, syncDebounceJob, vm))
            if (!appUnlimited.value) {
                Text("${appMin.intValue} 分钟/日", fontSize = SettingsType.ROW_VALUE, color = SettingsType.rowValueColor())
                // Same scheme over 10 to 120: ten inner stops make eleven gaps of ten minutes, so
                // 10, 20, up to 120.
                Slider(
                    value = appMin.intValue.toFloat(),
                    onValueChange = AppMinSliderChange(appMin),
                    onValueChangeFinished = AppMinSliderFinished(appMin, settings, scope, quizMin, quizUnlimited, appUnlimited,
                        selectedAgeGroup, noSettingsPin, syncDebounceJob, vm),
                    valueRange = 10f..120f, steps = 10, enabled = isVip,
                )
            }
            if (!isVip) {
                Text("免费版每日时长固定，开通 VIP 可自定义并关闭限时", style = SettingsType.hint(),
                    modifier = Modifier.clickable(onClick = VipNavigateAction(navController)))
            }
        }

        // 年龄段与练习内容
        SettingsCard("练习") {
            SettingsRow("年龄段", AGE_GROUP_LABEL[selectedAgeGroup.value] ?: "未设置") { showAgePicker.value = true }
            // These switches are always enabled. Their handlers get settings and both flags but
            // not the scope and states commit needs, so they do not go through commit.
            SwitchRow("智能闪卡：加减", smartAdd.value, true, SmartAddToggle(settings, smartAdd, smartMul))
            SwitchRow("智能闪卡：乘除", smartMul.value, true, SmartMulToggle(settings, smartMul, smartAdd))
        }

        // 护眼主题
        SettingsCard("护眼主题") {
            // Each option destructures into key, name and description. The row and its radio share
            // one action, so tapping either selects the theme. The radio is checked by comparing
            // eyeTheme with key.
            eyeThemeOptions().forEach { (key, name, desc) ->
                val select = ThemeSelectAction(eyeThemeOf(key), settings, onEyeThemeChange, eyeTheme)
                Row(Modifier.fillMaxWidth().clickable(onClick = select), verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(selected = eyeTheme.value == key, onClick = select)
                    Column {
                        Text(name, fontSize = SettingsType.BODY)
                        Text(desc, style = SettingsType.hint())
                    }
                }
            }
        }

        // 设置页密码保护（仅账号用户）
        if (isLoggedIn) {
            SettingsCard("管控验证") {
                // The new value is saved through commit at once. noPinToggled only drives the
                // notice below, and it starts false each time the page is built.
                SwitchRow("进入设置无需密码", noSettingsPin.value, true,
                    NoSettingsPinToggle(noSettingsPin, noPinToggled, settings, scope, quizMin, quizUnlimited, appMin,
                        appUnlimited, selectedAgeGroup, syncDebounceJob, vm))
                if (noPinToggled.value) Text("下次进入设置时生效", style = SettingsType.hint())
            }
        }

        SettingsCard("其他") { SettingsRow("关于", "", AboutNavigation(navController)) }

        Spacer(Modifier.height(16.dp))
        if (isLoggedIn) {
            // This only opens the confirmation dialog; logging out happens in that dialog's
            // confirm button.
            OutlinedButton(onClick = LogoutRequestAction(showLogoutConfirm), modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp)) { Text("退出登录", color = MaterialTheme.colorScheme.error) }
        } else {
            Button(onClick = onGuest, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) { Text("登录 / 注册") }
        }
        Spacer(Modifier.height(24.dp))
    }

    if (showAgePicker.value) {
        // The only button is cancel. A choice is made by tapping a row, whose action also receives
        // showAgePicker.
        AlertDialog(
            onDismissRequest = AgePickerDismiss(showAgePicker),
            confirmButton = { TextButton(onClick = AgePickerDismiss(showAgePicker)) { Text("取消") } },
            title = { Text("选择年龄段") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // Options follow AGE_ORDER. A key missing from AGE_GROUP_LABEL shows as the
                    // raw key.
                    AGE_ORDER.forEach { key ->
                        val choose = AgeGroupChoice(key, selectedAgeGroup, settings, scope, quizMin, quizUnlimited, appMin,
                            appUnlimited, noSettingsPin, syncDebounceJob, vm, showAgePicker)
                        Row(Modifier.fillMaxWidth().clickable(onClick = choose), verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(selected = selectedAgeGroup.value == key, onClick = choose)
                            Text(AGE_GROUP_LABEL[key] ?: key)
                        }
                    }
                }
            }
        )
    }

    if (showLogoutConfirm.value) {
        // Outside tap, back and cancel all share LogoutConfirmDismiss. Only the confirm button
        // runs LogoutAction with the scope, view model and onLogout.
        AlertDialog(
            onDismissRequest = LogoutConfirmDismiss(showLogoutConfirm),
            confirmButton = { TextButton(onClick = LogoutAction(scope, showLogoutConfirm, vm, onLogout)) { Text("退出") } },
            dismissButton = { TextButton(onClick = LogoutConfirmDismiss(showLogoutConfirm)) { Text("取消") } },
            title = { Text("退出登录") },
            text = { Text("退出后将清除本机的练习数据，确定退出吗？") }
        )
    }
}

@Composable
private fun SettingsCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Text(title, fontSize = SettingsType.SECTION, color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(start = 4.dp, top = 8.dp, bottom = 4.dp))
    Card(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
    ) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), content = content)
    }
}

@Composable
private fun SettingsRow(title: String, value: String, onClick: () -> Unit) {
    // clickable comes before padding, so the 12dp vertical padding is part of the tap target.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Text(title, fontSize = SettingsType.BODY, modifier = Modifier.weight(1f))
        Text(value, fontSize = SettingsType.ROW_VALUE, color = SettingsType.rowValueColor())
        Text(" ›", fontSize = 18.sp, color = SettingsType.rowValueColor())
    }
}

@Composable
private fun SwitchRow(title: String, checked: Boolean, enabled: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row toggles, so the label is read out and tappable with its switch.
    Row(Modifier.fillMaxWidth().toggleable(checked, enabled = enabled, role = Role.Switch, onValueChange = onChange)
        .padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, fontSize = SettingsType.BODY, modifier = Modifier.weight(1f))
        // A null onCheckedChange makes the Switch non-interactive. enabled is repeated only so it
        // greys out together with the row.
        Switch(checked = checked, onCheckedChange = null, enabled = enabled)
    }
}

/**
 * Saves the page's time, age-group and lock settings together (an explicit value wins over its
 * state), marks them for upload, and syncs once the changes pause for a second.
 */
internal fun commit(
    settings: SettingsManager,
    coroutineScope: CoroutineScope,
    quizMin: MutableIntState,
    quizUnlimited: MutableState<Boolean>,
    appMin: MutableIntState,
    appUnlimited: MutableState<Boolean>,
    selectedAgeGroup: MutableState<String>,
    noSettingsPin: MutableState<Boolean>,
    syncDebounceJob: MutableState<Job?>,
    vm: QuizViewModel,
    quizMinValue: Int = quizMin.intValue,
    quizUnlimitedValue: Boolean = quizUnlimited.value,
    appMinValue: Int = appMin.intValue,
    appUnlimitedValue: Boolean = appUnlimited.value,
    ageGroupKey: String = selectedAgeGroup.value,
    noSettingsPinValue: Boolean = noSettingsPin.value,
) {
    // Every field is written on each call, even unchanged ones, since any value not passed
    // defaults to its current state.
    settings.updateQuizMinutes(quizMinValue)
    settings.quizUnlimited = quizUnlimitedValue
    // extendApp moves the limit by the difference, capped at 120 minutes.
    if (appMinValue != settings.appMinutes) settings.extendApp(appMinValue - settings.appMinutes)
    settings.appUnlimited = appUnlimitedValue
    // An empty key means no group is chosen, and it leaves the stored group untouched.
    if (ageGroupKey.isNotEmpty()) settings.ageGroup = ageGroupKey
    settings.noSettingsPin = noSettingsPinValue
    settings.settingsDirty = true
    // Cancelling the earlier job restarts the one-second wait, so three changes within a second
    // sync once, a second after the last. When called from SettingsContent, the job runs in that
    // page's remembered scope. Leaving the page before the delay ends therefore cancels the
    // upload, while settingsDirty stays true.
    syncDebounceJob.value?.cancel()
    syncDebounceJob.value = coroutineScope.launch { delay(1000); vm.autoSyncToCloud() }
}

// 设置页状态的读写，供各 handler（AgeGroupChoice、AppMinSliderChange 等）使用
internal fun setSelectedAgeGroup(state: MutableState<String>, key: String) { state.value = key }
internal fun setShowAgePicker(state: MutableState<Boolean>, show: Boolean) { state.value = show }
/**
 * Writes intValue, MutableIntState's unboxed accessor, which matches how appMin was created with
 * mutableIntStateOf.
 */
internal fun setAppMin(state: MutableIntState, minutes: Int) { state.intValue = minutes }
internal fun readAppMin(state: MutableIntState): Int = state.intValue
internal fun setAppUnlimited(state: MutableState<Boolean>, on: Boolean) { state.value = on }
internal fun setNoSettingsPin(state: MutableState<Boolean>, on: Boolean) { state.value = on }
internal fun setNoPinToggled(state: MutableState<Boolean>, toggled: Boolean) { state.value = toggled }
/**
 * readSmartAdd and readSmartMul read the same way; the two names only tell callers which flag they
 * hold.
 */
internal fun readSmartAdd(state: MutableState<Boolean>): Boolean = state.value
internal fun readSmartMul(state: MutableState<Boolean>): Boolean = state.value
internal fun setSmartAdd(state: MutableState<Boolean>, on: Boolean) { state.value = on }
internal fun setSmartMul(state: MutableState<Boolean>, on: Boolean) { state.value = on }
internal fun setShowLogoutConfirm(state: MutableState<Boolean>, show: Boolean) { state.value = show }
