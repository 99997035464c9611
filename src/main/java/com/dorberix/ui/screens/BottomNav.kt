/*
 * Decides from the navigation route whether the bottom tab bar appears, and lays out a home screen
 * with content above an optional time bar and that tab bar. HomeScaffold calls
 * shouldShowBottomBar, animates the bar height toward barHFor's value or zero, and passes the
 * visibility flag and the animated height into BottomNavBar. BottomNavBar resolves theme colors
 * once into TabColors and draws one equal-width RowItem per HomeTab entry. Each RowItem animates
 * its colors and a background pill toward the selected or unselected state.
 */
package com.dorberix.ui.screens

import android.content.res.Configuration
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorberix.R
import com.dorberix.SettingsManager
import com.dorberix.ui.theme.LocalEyeTheme

// Routes (and their "?"/"/" sub-routes) that are shown without the bottom bar
private val FULLSCREEN_ROUTES = setOf(
    "quiz_game", "train_game", "test_game", "smart_game", "review_game", "login"
)

/**
 * A null route hides the bar. A route matches by exact name or by a prefix ending in "?" or "/",
 * so "quiz_game?id=3" and "login/reset" hide the bar while "quiz_games" does not.
 */
fun shouldShowBottomBar(route: String?): Boolean {
    if (route == null) return false
    return FULLSCREEN_ROUTES.none { route == it || route.startsWith("$it?") || route.startsWith("$it/") }
}

/**
 * When visible is false, alphaMul makes the divider and background fully transparent, but the tabs
 * are still composed and clickable. forcedHeight lets the caller drive the height, for example
 * with an animation that reaches 0.dp.
 */
@Composable
fun BottomNavBar(
    current: HomeTab,
    onSelect: (HomeTab) -> Unit,
    visible: Boolean = true,
    forcedHeight: Dp? = null
) {
    val orientation = LocalConfiguration.current.orientation
    val isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE
    // forcedHeight takes precedence over the orientation default, so a caller can collapse the bar
    // from outside.
    val barH = forcedHeight ?: barHFor(orientation)
    val pillH = if (isLandscape) 38.dp else 42.dp
    val t = LocalEyeTheme.current
    val cs = MaterialTheme.colorScheme
    val container = cs.surface
    // takeOrElse uses the eye theme's color only when the Material color is Color.Unspecified.
    val selected = cs.primary.takeOrElse { t.primary }
    val pillBg = cs.onPrimary.takeOrElse { Color.White }
    val unselected = cs.onSurfaceVariant.takeOrElse { t.onSurfaceVariant }
    val colors = TabColors(container, pillBg, selected, unselected)
    val alphaMul = if (visible) 1f else 0f

    Column(
        Modifier
            .fillMaxWidth()
            .height(barH)
    ) {
        HorizontalDivider(
            color = cs.outlineVariant.copy(alpha = alphaMul)
        )
        Row(
            Modifier
                .fillMaxSize()
                .background(colors.container.copy(alpha = alphaMul)),
            verticalAlignment = Alignment.Top
        ) {
            // Each tab gets weight 1f, so with four entries each takes a quarter of the width. A
            // tab counts as selected only when it equals current.
            HomeTab.entries.forEach { tab ->
                RowItem(
                    tab = tab,
                    selected = tab == current,
                    onClick = { onSelect(tab) },
                    isLandscape = isLandscape,
                    pillH = pillH,
                    colors = colors,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                )
            }
        }
    }
}

/**
 * Draws one tab as a pill behind an icon and a single-line label. Icon color, label color and pill
 * height all animate, so a selection change fades in rather than jumping.
 */
@Composable
private fun RowItem(
    tab: HomeTab,
    selected: Boolean,
    onClick: () -> Unit,
    isLandscape: Boolean,
    pillH: Dp,
    colors: TabColors,
    modifier: Modifier = Modifier
) {
    val iconSize = if (isLandscape) 16.dp else 20.dp
    val labelSize = if (isLandscape) 10.sp else 11.sp
    val labelLineHeight = if (isLandscape) 14.sp else 16.sp
    val labelHeight = if (isLandscape) 32.dp else 38.dp
    // This negative offset moves the icon and label up by 2 or 3 dp from their laid-out position.
    val verticalGap = if (isLandscape) (-2).dp else (-3).dp

    val iconColor = animateColorAsState(
        if (selected) colors.selected else colors.unselected, label = "iconColor"
    )
    val textColor = animateColorAsState(
        if (selected) colors.selected else colors.unselected, label = "labelColor"
    )
    // The pill targets 0.dp when deselected, so the old tab's pill shrinks while the new tab's
    // pill grows.
    val animatedPillH = animateDpAsState(
        if (selected) pillH else 0.dp, label = "pillH"
    )

    val interaction = remember { MutableInteractionSource() }

    // indication = null removes the ripple. The remembered interaction source keeps the same
    // instance across recompositions.
    Box(
        modifier = modifier.clickable(
            interactionSource = interaction,
            indication = null,
            onClick = onClick
        ),
        contentAlignment = Alignment.Center
    ) {
        // Once the collapse animation reaches 0.dp, the pill box is no longer composed at all.
        if (animatedPillH.value > 0.dp) {
            Box(
                Modifier
                    .fillMaxWidth(0.84f)
                    .height(animatedPillH.value)
                    .background(colors.pill, RoundedCornerShape(50))
            )
        }

        Column(
            Modifier
                .fillMaxWidth()
                .padding(top = 0.dp)
                .offset(y = verticalGap)
                .height(labelHeight),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter = painterResource(tabIconRes(tab)),
                contentDescription = tab.label,
                modifier = Modifier.size(iconSize),
                colorFilter = ColorFilter.tint(iconColor.value)
            )

            Text(
                text = tab.label,
                color = textColor.value,
                fontSize = labelSize,
                fontWeight = FontWeight.Normal,
                textAlign = TextAlign.Center,
                lineHeight = labelLineHeight,
                maxLines = 1
            )
        }
    }
}

/**
 * The when has no else branch, so adding a HomeTab entry stops compilation until that entry is
 * given an icon here.
 */
private fun tabIconRes(tab: HomeTab): Int = when (tab) {
    HomeTab.SMART -> R.drawable.ic_brain
    HomeTab.SPECIAL -> R.drawable.ic_pencil
    HomeTab.CHALLENGE -> R.drawable.ic_mountain
    HomeTab.PROFILE -> R.drawable.ic_person
}

@Composable
fun HomeScaffold(
    currentRoute: String?,
    currentTab: HomeTab,
    onSelectTab: (HomeTab) -> Unit,
    settings: SettingsManager,
    content: @Composable () -> Unit
) {
    val showBar = shouldShowBottomBar(currentRoute)
    // Uses the same orientation heights as BottomNavBar's default, or 0.dp on fullscreen routes.
    val barHeight = if (showBar) barHFor(LocalConfiguration.current.orientation) else 0.dp
    // With a 160 ms tween, entering a game route in portrait shrinks the bar smoothly from 68.dp
    // to 0.dp.
    val animatedBarHeight by animateDpAsState(
        targetValue = barHeight,
        animationSpec = tween(160),
        label = "barHeight"
    )

    Column(Modifier.fillMaxSize()) {
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            content()
        }
        // The time bar appears only when the nav bar is shown and the tab is not PROFILE. The
        // content Box's weight(1f) gives the content whatever height is left after this bar and
        // the nav bar.
        if (currentTab != HomeTab.PROFILE && showBar) {
            AppTimeBar(settings, Modifier.padding(horizontal = 16.dp, vertical = 6.dp))
        }
        // BottomNavBar is composed even on fullscreen routes. There, showBar false makes it
        // transparent and the animated height collapses it.
        BottomNavBar(currentTab, onSelectTab, showBar, animatedBarHeight)
    }
}

/**
 * Both BottomNavBar and HomeScaffold call this, so their bar heights agree.
 */
fun barHFor(orientation: Int): Dp =
    if (orientation == Configuration.ORIENTATION_LANDSCAPE) 60.dp else 68.dp
