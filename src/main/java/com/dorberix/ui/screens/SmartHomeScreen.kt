/*
 * Shows the flashcard home screen: a card counting questions per mastery level, a start button, a
 * note on session length, and a report entry that depends on membership. Mastery data comes from
 * the view model's masteryState flow, which stays null until loadMastery fills it. VIP and login
 * flags are read straight from the application's settings object. LevelCountCard turns the report
 * into per-level totals through mergeLevelCounts. That function counts each expression once across
 * the four operation groups.
 */
package com.dorberix.ui.screens

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.dorberix.QuizApplication
import com.dorberix.QuizViewModel
import com.dorberix.engine.LEVEL_LABEL
import com.dorberix.engine.LEVEL_ORDER
import com.dorberix.engine.MasteryReport

// ======================================================================
// 智能闪卡主页：熟练度分布（等级统计）+ 开始闪卡 + 时长说明 + 学习报告入口（VIP）。
// ======================================================================


val LevelColors = mapOf(
    "master"  to Color(0xFF16A34A),  // 绿
    "fluent"  to Color(0xFF0EA5E9),  // 蓝
    "average" to Color(0xFFF59E0B),  // 琥珀
    "rusty"   to Color(0xFFF97316),  // 橙
    "novice"  to Color(0xFFDC2626),  // 红
)
/**
 * Gray used for the "insufficient" note and for any level key that has no entry in LevelColors.
 */
val InsufficientColor = Color(0xFF9CA3AF)

@Composable
fun SmartHomeScreen(
    navController: NavController,
    vm: QuizViewModel,
) {
    // Stays null until loadMastery produces a report; LevelCountCard then shows "—" and zero for
    // every row.
    val mastery by vm.masteryState.collectAsState()
    val config = LocalConfiguration.current
    val isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE

    // 读取 vipTick，使会员状态变化时重新组合
    vm.vipTick.collectAsState().value
    val context = LocalContext.current
    val settings = (context.applicationContext as QuizApplication).settings
    val isVip = settings.isVip
    // Guests count as not logged in, so a guest with VIP still gets the VIP page instead of the
    // report.
    val isLoggedIn = settings.isLoggedIn && !settings.isGuest

    // Keyed on Unit, so the load starts once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.loadMastery() }

    val contentPadding = Modifier
        .fillMaxSize()
        .screenTopInset()
        .padding(horizontal = 16.dp)

    if (!isLandscape) {
        // ===== 竖屏 =====
        CenteredScrollColumn(contentPadding) {
            Spacer(Modifier.height(2.dp))

            // 熟练度分布
            LevelCountCard(mastery)
            Spacer(Modifier.height(12.dp))

            // 开始闪卡 + 时长说明 + 学习报告入口
            StartActions(navController, isVip, isLoggedIn)
            Spacer(Modifier.height(20.dp))
        }
    } else {
        // ===== 横屏：左侧熟练度分布，右侧开始闪卡与报告入口 =====
        Column(
            modifier = contentPadding,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(2.dp))

            // weight(1f) makes the row take the column's remaining height. The children split the
            // width 1.15 : 1, so the level card gets about 53% (1.15 / 2.15).
            Row(
                modifier = Modifier.fillMaxWidth().weight(1f),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                CenteredScrollColumn(Modifier.weight(1.15f)) {
                    LevelCountCard(mastery, tall = true)
                }
                CenteredScrollColumn(Modifier.weight(1f)) {
                    StartActions(navController, isVip, isLoggedIn)
                }
            }
        }
    }
}

/**
 * 中部按钮区：
 *   - 「开始闪卡」主按钮。
 *   - 时长说明：默认时长，到点可选择延长。
 *   - 报告入口：VIP 且已登录进入学习报告；否则进入 VIP 页。
 */
@Composable
private fun StartActions(
    navController: NavController,
    isVip: Boolean,
    isLoggedIn: Boolean,
) {
    Button(
        onClick = { navController.navigate("smart_game") },
        modifier = Modifier.fillMaxWidth().height(52.dp),
        shape = RoundedCornerShape(14.dp),
    ) {
        Icon(Icons.Default.PlayArrow, null, Modifier.size(28.dp))
        Spacer(Modifier.width(8.dp))
        Text("开始闪卡", fontSize = 20.sp, fontWeight = FontWeight.Bold)
    }

    Spacer(Modifier.height(4.dp))
    // Indexes 0, 1 and 2 of SmartSessionPlan.SEGMENTS_MIN, so that list must hold at least three
    // entries.
    Text(
        "默认 ${SmartSessionPlan.SEGMENTS_MIN[0]} 分钟 · " +
            "到点可选择延长至 ${SmartSessionPlan.SEGMENTS_MIN[1]} / ${SmartSessionPlan.SEGMENTS_MIN[2]} 分钟",
        color = MaterialTheme.colorScheme.outline, fontSize = 11.sp,
    )

    Spacer(Modifier.height(14.dp))

    // 入口：已开通 → 学习报告；未开通 → 引导开通 VIP
    OutlinedButton(
        onClick = {
            if (isVip && isLoggedIn) navController.navigate("report")
            else navController.navigate("vip")
        },
        modifier = Modifier.fillMaxWidth().height(46.dp),
        shape = RoundedCornerShape(12.dp),
    ) {
        Text(
            if (isVip && isLoggedIn) "查看学习报告" else "查看学习报告（VIP）"
        )
    }
}

/**
 * 仅展示各精熟等级的【题目数量】，且不展示具体题目/答题记录。
 * 题目按表达式去重后才统计档位。
 * 数据不足区分展示。
 */
@Composable
private fun LevelCountCard(report: com.dorberix.engine.MasteryReport?, tall: Boolean = false) {
    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp)) {
        Column(modifier = Modifier.padding(if (tall) 18.dp else 14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("熟练度分布", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                Text(report?.ageGroupLabel ?: "—", color = MaterialTheme.colorScheme.outline, fontSize = 11.sp)
            }
            Spacer(Modifier.height(10.dp))

            // The "insufficient" total is read separately and shown beside the novice row rather
            // than as its own row.
            val counts = mergeLevelCounts(report)
            val insufficient = counts["insufficient"] ?: 0

            LEVEL_ORDER.forEach { key ->
                val count = counts[key] ?: 0
                // Falls back to the raw key as label and to gray as color when a level is missing
                // from LEVEL_LABEL or LevelColors.
                LevelRow(LEVEL_LABEL[key] ?: key, count, LevelColors[key] ?: InsufficientColor,
                    extra = if (key == "novice" && insufficient > 0) "· 数据不足 $insufficient" else "",
                    tall = tall)
            }

            Spacer(Modifier.height(6.dp))
            // The threshold of 3 exists only in this text; this file decides "insufficient" from a
            // null accuracy with validN above zero.
            Text("数据不足 = 该题有效样本少于 3 次；评级需先积累样本",
                color = MaterialTheme.colorScheme.outline, fontSize = 10.sp)
        }
    }
}

@Composable
private fun LevelRow(label: String, count: Int, color: Color, extra: String = "", tall: Boolean = false) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = if (tall) 6.dp else 3.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(9.dp).background(color, RoundedCornerShape(2.dp)))
        Spacer(Modifier.width(8.dp))
        Text(label, fontSize = 13.sp)
        Spacer(Modifier.width(6.dp))
        if (extra.isNotEmpty()) Text(extra, color = InsufficientColor, fontSize = 10.sp)
        Spacer(Modifier.weight(1f))
        Text("$count 题", color = color, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

/** 按表达式去重后统计各档（含 insufficient）题目数。 */
private fun mergeLevelCounts(report: com.dorberix.engine.MasteryReport?): Map<String, Int> {
    // A null report gives an empty map, so every level row reads 0.
    if (report == null) return emptyMap()
    val seen = LinkedHashMap<String, String>() // expr -> effectiveState
    // Groups are scanned in the order mul, div, add, sub, and putIfAbsent keeps the first state
    // seen for an expression. For example, an expression rated "fluent" under mul and "novice"
    // under add counts once, as fluent.
    for (mod in listOf(report.mul, report.div, report.add, report.sub)) {
        for (q in mod.values.flatMap { it.questions }) {
            // Non-null accuracy uses the stored state. Null accuracy with at least one valid
            // sample becomes "insufficient". A question with neither is skipped and appears in no
            // count.
            val st = when {
                q.mastery.accuracy != null -> q.mastery.state
                q.mastery.validN > 0 -> "insufficient"
                else -> null
            }
            if (st != null) seen.putIfAbsent(q.expr, st)
        }
    }
    val out = LinkedHashMap<String, Int>()
    // Tallies one count per distinct expression, for example states [master, novice, master] give
    // {master=2, novice=1}.
    for (st in seen.values) out[st] = (out[st] ?: 0) + 1
    return out
}
