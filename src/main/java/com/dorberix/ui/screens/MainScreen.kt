/*
 * Builds the home screen in Compose: a scrolling, vertically centred column with a logo header and
 * a practice-quota card. A settings button and, for VIP users with profiles, a profile badge that
 * opens a management dialog sit over that column. MainScreen copies quota values from
 * SettingsManager into remembered state and passes those holders to a ticker that is launched once
 * while the screen is in composition. It reads the profile list from QuizViewModel as collected
 * state. ProfileDialog keeps its new-name, rename and delete state in MutableState holders that it
 * hands to action objects, and shows a rename or delete sub-dialog whenever a target id is set.
 */
package com.dorberix.ui.screens

import android.content.Context
import android.content.res.Configuration
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.navigation.NavController
import com.dorberix.QuizViewModel
import com.dorberix.R
import com.dorberix.SettingsManager
import com.dorberix.ui.MathQuizSwitchProfileAction

// 屏幕内容由系统状态栏 inset 自行处理：竖屏用 statusBarsPadding 把内容
// 整体下压到状态栏之下，横屏不加 padding
@Composable
fun Modifier.screenTopInset(): Modifier {
    // The orientation comes from LocalConfiguration, so this modifier must be built inside
    // composable code, and it is recomputed with the current orientation each time the caller
    // recomposes.
    val config = LocalConfiguration.current
    val isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE
    return if (isLandscape) this else this.statusBarsPadding()
}

/**
 * 居中滚动容器：用 BoxWithConstraints 读 maxHeight，给 Column 设 heightIn(min=maxHeight)，
 * 这样 verticalArrangement=Center 才生效——内容不足时居中、溢出时(滚动态)从顶部开始全部可达。
 */
@Composable
fun CenteredScrollColumn(
    modifier: Modifier = Modifier,
    horizontalAlignment: Alignment.Horizontal = Alignment.CenterHorizontally,
    content: @Composable ColumnScope.() -> Unit,
) {
    // maxHeight is read from this box because it sits outside the scroll and so has the bounded
    // viewport height; inside the verticalScroll column below, the height a child may take is
    // unbounded.
    BoxWithConstraints(modifier = modifier) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = horizontalAlignment,
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().heightIn(min = this@BoxWithConstraints.maxHeight),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = horizontalAlignment,
            ) {
                // The caller's content runs in the inner column's scope, so its alignment and
                // spacing act inside a column that is at least one viewport tall.
                content()
            }
        }
    }
}

@Composable
fun MainScreen(navController: NavController, settings: SettingsManager, vm: QuizViewModel) {
    val config = LocalConfiguration.current
    // isLandscape drives several choices below: the top spacer, the header width cap, the logo
    // size and the portrait-only top bar.
    val isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE

    // This box is the overlay parent. Its children are the scroll column, the portrait bar, the
    // settings button and the profile badge, drawn in that order, so each later child paints over
    // the scrolling content.
    BoxWithConstraints(modifier = Modifier.fillMaxSize().screenTopInset()) {
        // The header scales with this viewport's height: inside the scrolling column below, a
        // box's own maxHeight is unbounded.
        val screenHeight = maxHeight
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // heightIn comes before padding, so the 16dp padding lies inside the minimum height.
            // Short content is centred within exactly one viewport, and content that overflows
            // starts at the top.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = this@BoxWithConstraints.maxHeight)
                    .padding(16.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // In portrait, when content starts at the top, the 16dp padding plus the 56dp and
                // 12dp spacers give 84dp. This is more than the 60dp opaque bar drawn over the top
                // of the screen.
                Spacer(Modifier.height(if (isLandscape) 2.dp else 56.dp))

                Spacer(Modifier.height(12.dp))

                // 头部 logo+标题，宽度约束：横屏 760dp / 竖屏 480dp
                BoxWithConstraints(modifier = Modifier.widthIn(max = if (isLandscape) 760.dp else 480.dp).fillMaxWidth()) {
                    // 高 ≤70→18dp, 70~501→18~26dp 线性增长, ≥501→30dp
                    val headerPad = if (screenHeight <= 70.dp) 18.dp
                    else if (screenHeight < 501.dp) 18.dp + 8.dp * ((screenHeight.value - 70f) / (501f - 70f))
                    else 30.dp
                    // The header padding grows with the screen's height. For example, a height of
                    // 285.5dp gives 18 + 8 × (215.5 / 431) = 22dp of padding top and bottom.
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(vertical = headerPad),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The logo is 140dp in portrait and 96dp in landscape.
                        Image(
                            painter = painterResource(R.drawable.logo),
                            contentDescription = "DorbeRix Logo",
                            modifier = Modifier.size(if (isLandscape) 96.dp else 140.dp),
                        )
                        Text(
                            "🎯",
                            fontSize = 48.sp,  // 与高度解耦，保持固定字号
                        )
                        Spacer(Modifier.height(4.dp))
                        Text(stringResource(R.string.main_title),
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                            fontSize = 20.sp)
                    }
                }

                Spacer(Modifier.height(8.dp))
                // The quota is read once during composition so the first frame already shows a
                // number. The ticker then re-reads it every second while this screen is shown.
                val quotaRemaining = remember { mutableLongStateOf(settings.appRemaining().toLong()) }
                // The unlimited flag is also captured once at first composition. The card reads
                // both holders, so changing either value redraws the card.
                val quotaUnlimited = remember { mutableStateOf(settings.appUnlimited) }
                // The Unit key starts this effect once when the screen enters composition and
                // cancels its coroutine when the screen leaves. The ticker is built with the same
                // two holders the card reads and is then invoked inside that coroutine.
                LaunchedEffect(Unit) {
                    // 刷新额度
                    MainScreenTicker(settings, quotaRemaining, quotaUnlimited)()
                }
                // 剩余不足 5 分钟(300s)：低调底色提示快用完(保持圆角卡片形状)
                val quotaLow = !quotaUnlimited.value && quotaRemaining.longValue < 300L
                val cardBg = if (quotaLow) Color(0xFFFEE2E2)
                             else MaterialTheme.colorScheme.surfaceVariant
                Card(
                    modifier = Modifier.widthIn(max = 480.dp).fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(containerColor = cardBg),
                ) {
                    // The unlimited row has no click handler, so the tap-to-refresh below only
                    // exists for limited accounts.
                    if (quotaUnlimited.value) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("🛡️", modifier = Modifier.padding(end = 6.dp))
                            Text("感谢成为 VIP，无限练习中",
                                fontWeight = FontWeight.Bold,
                                color = MaterialTheme.colorScheme.primary)
                        }
                    } else {
                        Row(
                            modifier = Modifier.fillMaxWidth().clickable {
                                // A tap re-reads only the remaining amount; the unlimited flag
                                // keeps its last value here.
                                quotaRemaining.longValue = settings.appRemaining().toLong()
                            },
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Center,
                        ) {
                            Text("⏳",
                                modifier = Modifier.padding(end = 6.dp))
                            Text("练习时长剩余 ",
                                fontWeight = FontWeight.Bold)
                            val remainSecs = quotaRemaining.longValue
                            // Zero or a negative value shows the used-up text instead of a minute
                            // count.
                            if (remainSecs <= 0) {
                                Text("已用完", color = MaterialTheme.colorScheme.error,
                                    fontWeight = FontWeight.Bold)
                            } else {
                                // Integer division drops the leftover seconds: 179 gives 2 minutes
                                // and 3599 gives 59.
                                val mins = remainSecs / 60
                                // The order of the branches matters: 60 or less takes the error
                                // colour first, then 61 to 180 the fixed colour, then anything
                                // higher the primary colour. For example, 179 shows "2 分钟" in the
                                // fixed colour.
                                val color = when {
                                    remainSecs <= 60 -> MaterialTheme.colorScheme.error
                                    remainSecs <= 180 -> Color(0xFFE65100)
                                    else -> MaterialTheme.colorScheme.primary
                                }
                                Text("${mins} 分钟", color = color, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }

                Spacer(Modifier.height(8.dp))
            }
        }

        // 竖屏顶部 60dp 实色底条
        if (!isLandscape) {
            // Because it is drawn after the scroll column, this opaque strip in the background
            // colour hides content scrolled under the top 60dp in portrait. The settings button
            // and badge are drawn later, so they stay visible above it.
            Box(modifier = Modifier.fillMaxWidth().height(60.dp)
                .background(MaterialTheme.colorScheme.background))
        }

        // 右上角设置按钮
        IconButton(
            onClick = { navController.navigate("settings") },
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 8.dp, end = 4.dp),
        ) {
            Text("⚙️", fontSize = 20.sp)
        }
        // 左上角监视者档案徽章（VIP 且有档案时显示）
        val profiles by vm.profiles.collectAsState()
        val isVip = settings.isVip
        // The stored current id is preferred, then the default profile. If neither matches,
        // currentProfile is null and the badge falls back to a generic label.
        val currentProfile = profiles.firstOrNull { it.id == settings.currentProfileId }
            ?: profiles.firstOrNull { it.isDefault }
        // The badge and dialog appear only when both conditions hold. An empty list hides them
        // even for VIP users.
        if (isVip && profiles.isNotEmpty()) {
            // The raw MutableState is kept so it can be handed to ProfileDialogAction, while the
            // delegate gives local reads and the dismiss lambda a plain Boolean backed by the same
            // state.
            val profileMenuOpenState = remember { mutableStateOf(false) }
            var profileMenuOpen by profileMenuOpenState
            Surface(
                onClick = ProfileDialogAction(vm, profileMenuOpenState),
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(start = 12.dp, top = 10.dp),
                shape = RoundedCornerShape(16.dp),
                color = MaterialTheme.colorScheme.surfaceVariant,
                tonalElevation = 2.dp,
            ) {
                Row(modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text("👤", fontSize = 12.sp)
                    Spacer(Modifier.width(4.dp))
                    Text(currentProfile?.nickname ?: "档案",
                        fontSize = 12.sp, fontWeight = FontWeight.Medium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            // The dialog stays in composition only while the flag is true. Its onDismiss clears
            // the flag, which removes it on the next recomposition.
            if (profileMenuOpen) {
                ProfileDialog(vm = vm, settings = settings, profiles = profiles,
                    onDismiss = { profileMenuOpen = false })
            }
        }
    }
}

@Composable
fun GridItem(iconRes: Int, title: String, desc: String, route: String, bgColor: Color, navController: NavController, modifier: Modifier) {
    BoxWithConstraints(modifier = modifier.fillMaxHeight()) {
        // The cell height is taken as a plain dp number, and every size below is a fraction of it
        // clamped to a range.
        val cellH = maxHeight.value  // dp 值 (Float)
        // For example, a 100dp cell gives a 30dp icon, 11sp title, 8.5sp description, 6dp vertical
        // padding, 3.5dp and 2dp gaps. A 60dp cell clamps these up to 28dp, 10sp, 8sp and 4dp.
        val iconSize = (cellH * 0.30f).coerceIn(28f, 44f).dp
        val titleSize = (cellH * 0.11f).coerceIn(10f, 16f).sp
        val descSize = (cellH * 0.085f).coerceIn(8f, 13f).sp
        val vPad = (cellH * 0.06f).coerceIn(4f, 14f).dp
        val vSpace = (cellH * 0.035f).coerceIn(1f, 6f).dp
        val lSpace = (cellH * 0.02f).coerceIn(0f, 3f).dp
        // Both choices depend on height alone. Below 70dp the description is hidden, from 70dp it
        // is shown, and from 80dp the icon and title are also placed side by side.
        val showDesc = maxHeight >= 70.dp
        val wide = maxHeight >= 80.dp

        Card(
            modifier = Modifier.fillMaxSize().clickable {
                // An empty route makes the card inert; a tap does nothing instead of navigating.
                if (route.isNotEmpty()) {
                    navController.navigate(route)
                }
            },
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = bgColor),
        ) {
            Column(
                modifier = Modifier.fillMaxSize().padding(vertical = vPad),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                if (wide) {
                    // 宽卡片：图标 + 文字横向排列（单行贴合图标）
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Image(
                            painter = painterResource(iconRes),
                            contentDescription = title,
                            modifier = Modifier.size(iconSize),
                        )
                        Spacer(Modifier.width(10.dp))
                        Text(title, fontWeight = FontWeight.Medium, fontSize = titleSize,
                            textAlign = TextAlign.Center)
                    }
                } else {
                    // 窄卡片：图标在上、标题在下
                    Image(
                        painter = painterResource(iconRes),
                        contentDescription = title,
                        modifier = Modifier.size(iconSize),
                    )
                    // vSpace only separates icon and title in the stacked layout; the side-by-side
                    // layout uses a fixed 10dp horizontal gap.
                    Spacer(Modifier.height(vSpace))
                    Text(title, fontWeight = FontWeight.Medium, fontSize = titleSize,
                        textAlign = TextAlign.Center)
                }
                // A cell between 70dp and 80dp tall shows the description under the stacked icon
                // and title. At 80dp or more it shows it under the side-by-side row, limited to
                // two lines.
                if (showDesc) {
                    Spacer(Modifier.height(lSpace))
                    Text(desc, color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = descSize, textAlign = TextAlign.Center, maxLines = 2)
                }
            }
        }
    }
}

// 监视者档案管理弹窗（列表/切换/新建/重命名/删除，默认档案不可删）
@Composable
fun ProfileDialog(vm: QuizViewModel, settings: SettingsManager,
                  profiles: List<com.dorberix.data.Profile>, onDismiss: () -> Unit) {
    // Each value is kept both as a MutableState holder and as a delegated var. The holders are
    // passed to the action objects, and the vars give the UI code plain reads and writes of the
    // same state.
    val newNameState = remember { mutableStateOf("") }
    var newName by newNameState
    val renamingIdState = remember { mutableStateOf<Int?>(null) }
    var renamingId by renamingIdState
    val renameNameState = remember { mutableStateOf("") }
    var renameName by renameNameState
    val deletingIdState = remember { mutableStateOf<Int?>(null) }
    var deletingId by deletingIdState
    val ctx = LocalContext.current
    androidx.compose.material3.AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { androidx.compose.material3.TextButton(onClick = onDismiss) { Text("关闭") } },
        title = { Text("监视者档案") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                // Each profile gets one row. The current one is shown in bold by comparing against
                // the stored id, not the id resolved in MainScreen.
                profiles.forEach { p ->
                    val isCurrent = p.id == settings.currentProfileId
                    // Tapping a row builds the switch action for that profile, invokes it at once,
                    // and then closes the dialog.
                    Row(modifier = Modifier.fillMaxWidth()
                            .clickable { MathQuizSwitchProfileAction(vm, p)(); onDismiss() }
                            .padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Text("👤", fontSize = 16.sp)
                        Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                            Text(p.nickname, fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Normal)
                            if (p.isDefault) Text("默认档案", fontSize = 11.sp,
                                color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        // Rename stores the target id and pre-fills the field with the current
                        // nickname. A non-null id is what opens the rename sub-dialog below.
                        androidx.compose.material3.TextButton(onClick = {
                            renamingId = p.id; renameName = p.nickname }) { Text("重命名") }
                        // The default profile gets no delete button, so it can only be renamed or
                        // switched to.
                        if (!p.isDefault) {
                            androidx.compose.material3.TextButton(onClick = {
                                deletingId = p.id }) { Text("删除") }
                        }
                    }
                }
                // The create row appears only while fewer than three profiles exist. With three or
                // more, a limit notice takes its place.
                if (profiles.size < 3) {
                    Spacer(Modifier.height(4.dp))
                    Row(verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        androidx.compose.material3.OutlinedTextField(
                            value = newName, onValueChange = { newName = it },
                            modifier = Modifier.weight(1f),
                            placeholder = { Text("新档案名称") },
                            singleLine = true)
                        // A blank name is ignored; success clears the field and a failure shows the
                        // server's reason, such as the 3-profile limit.
                        androidx.compose.material3.Button(onClick = CreateProfileAction(vm, newNameState, ctx)) { Text("新建") }
                    }
                } else {
                    Text("已达档案上限（3 个）",
                        fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    )
    // 重命名子弹窗
    if (renamingId != null) {
        // This is composed after the main dialog and shown only while a rename target is set.
        // Dismissing and cancelling both use a close action built on the same id holder.
        androidx.compose.material3.AlertDialog(
            onDismissRequest = CloseRenameAction(renamingIdState),
            confirmButton = {
                androidx.compose.material3.TextButton(onClick = RenameProfileAction(vm, renamingIdState, renameNameState, ctx)) { Text("保存") }
            },
            dismissButton = { androidx.compose.material3.TextButton(onClick = CloseRenameAction(renamingIdState)) { Text("取消") } },
            title = { Text("重命名") },
            text = { androidx.compose.material3.OutlinedTextField(value = renameName, onValueChange = RenameNameChangeHandler(renameNameState), singleLine = true) }
        )
    }
    // 删除确认
    if (deletingId != null) {
        // This is shown only while a delete target is set. Confirming hands the id holder and
        // context to the delete action, and cancelling uses the matching close action.
        androidx.compose.material3.AlertDialog(
            onDismissRequest = CloseDeleteAction(deletingIdState),
            confirmButton = {
                androidx.compose.material3.TextButton(onClick = DeleteProfileAction(vm, deletingIdState, ctx)) { Text("删除") }
            },
            dismissButton = { androidx.compose.material3.TextButton(onClick = CloseDeleteAction(deletingIdState)) { Text("取消") } },
            title = { Text("删除档案") },
            text = { Text("确定删除该档案吗？\n该档案下的错题本、练习记录、画像都将清空。") }
        )
    }
}

/**
 * Always uses the short duration and shows the toast immediately; internal keeps it visible only
 * within this module.
 */
internal fun showToast(context: Context, msg: String) {
    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
}
