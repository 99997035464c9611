package com.dorberix.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

import com.dorberix.QuizApplication
import com.dorberix.ui.screens.HomeTab
import com.dorberix.ui.theme.EyeThemeRoot

const val PRIVACY_URL = "https://www.mathapp.example/privacy/"
const val TERMS_URL = "https://www.mathapp.example/terms/"

/** 从 route 推导当前所属 tab */
internal fun routeToTab(route: String?): HomeTab? {
    // A null route, such as before any destination is shown, has no tab.
    if (route == null) return null
    // Unlisted routes give null rather than a default tab.
    return when {
        // tab_smart 包含 report 和 smart_game
        route == "tab_smart" || route == "report" || route == "smart_game" -> HomeTab.SMART
        // tab_special 包含 train_home, train_game, test_home, test_game, review, review_game
        route == "tab_special" || route == "train_home" || route == "train_game"
            || route == "test_home" || route == "test_game"
            || route == "review" || route.startsWith("review_game") -> HomeTab.SPECIAL
        // tab_challenge 包含 quiz_home, quiz_game, quiz_result, records, rank
        route == "tab_challenge" || route == "quiz_home" || route == "quiz_game"
            || route == "quiz_result" || route == "records" || route == "rank" -> HomeTab.CHALLENGE
        // tab_profile 包含 settings, vip, about, change_password
        route == "tab_profile" || route == "settings" || route == "vip"
            || route == "about" || route == "change_password" -> HomeTab.PROFILE
        else -> null
    }
}

/** Root composable: applies the eye-care theme and hosts the app content on a full-size surface. */
@Composable
fun MathQuizApp() {
    val context = LocalContext.current
    // Assumes the application class is QuizApplication; any other type throws ClassCastException
    // here.
    val settings = (context.applicationContext as QuizApplication).settings
    // Seeded from settings only on first composition; later theme changes arrive solely through
    // onEyeThemeChange.
    var eyeThemeKey by remember { mutableStateOf(settings.eyeTheme) }

    EyeThemeRoot(eyeThemeKey) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background
        ) {
            // Setting the key recomposes EyeThemeRoot with the new theme without restarting the
            // activity.
            MathQuizAppContent(onEyeThemeChange = { eyeThemeKey = it })
        }
    }
}
