/*
 * Defines four fixed eye-comfort palettes, finds one by its key and applies it to a Compose
 * subtree. eyeThemeOf scans ALL_EYE_THEMES in order and falls back to ThemeDefault when no key
 * matches, so an unrecognised stored key still produces a usable theme. EyeThemeRoot publishes the
 * chosen theme through LocalEyeTheme and also turns it into a Material3 light scheme, so
 * components can read colours either way. eyeThemeOptions lists key, name and desc from the same
 * list, in the same order.
 */
package com.dorberix.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * A palette together with its text. key is what eyeThemeOf matches, and name and desc are the
 * display text returned by eyeThemeOptions. When converted, primary also becomes secondary,
 * surfaceVariant becomes primaryContainer, and onPrimary and onSecondary are fixed to white.
 */
data class EyeTheme(
        val key: String,
        val name: String,
        val desc: String,
        val background: Color,
        val surface: Color,
        val surfaceVariant: Color,
        val primary: Color,
        val onBackground: Color,
        val onSurface: Color,
        val onSurfaceVariant: Color,
        val outline: Color
)

/**
 * 豆沙绿 Bean Green — 经典护眼配色。
 */
val ThemeBeanGreen = EyeTheme(
    key = "bean",
    name = "豆沙绿",
    desc = "经典护眼配色，底色柔和不刺眼",
    background = Color(0xFFCCE8CF),
    surface = Color(0xFFE4F2E5),
    surfaceVariant = Color(0xFFBFE0C3),
    primary = Color(0xFF2E7D46),
    onSurface = Color(0xFF1F2937),
    onBackground = Color(0xFF1F2937),
    onSurfaceVariant = Color(0xFF4B5563),
    outline = Color(0xFF6B7280),
)

/**
 * 暖米黄 Warm Beige — 暖色底。
 */
val ThemeWarmBeige = EyeTheme(
    key = "warm",
    name = "暖米黄",
    desc = "暖色底、蓝光最少，适合中老年与夜间",
    background = Color(0xFFF5EFE0),
    surface = Color(0xFFFDFAF3),
    surfaceVariant = Color(0xFFEDE4D0),
    primary = Color(0xFF8A6D3B),
    onSurface = Color(0xFF2B2620),
    onBackground = Color(0xFF2B2620),
    onSurfaceVariant = Color(0xFF57503F),
    outline = Color(0xFF7C7466),
)

/**
 * 浅灰蓝 Mist Blue — 低饱和冷调。
 */
val ThemeMistBlue = EyeTheme(
    key = "mist",
    name = "浅灰蓝",
    desc = "低饱和冷调，界面清爽、对比清晰",
    background = Color(0xFFE8EEF4),
    surface = Color(0xFFF6F9FC),
    surfaceVariant = Color(0xFFDAE4EE),
    primary = Color(0xFF2C5F8A),
    onSurface = Color(0xFF1E2733),
    onBackground = Color(0xFF1E2733),
    onSurfaceVariant = Color(0xFF4A5568),
    outline = Color(0xFF6B7A8C),
)

/**
 * 默认白 — 原有配色，不启用护眼底色。
 */
val ThemeDefault = EyeTheme(
    key = "default",
    name = "默认白",
    desc = "原有配色，不启用护眼底色",
    background = Color(0xFFFFFFFF),
    surface = Color(0xFFF7F7F7),
    surfaceVariant = Color(0xFFEEEEEE),
    primary = Color(0xFF6750A4),
    onSurface = Color(0xFF1C1B1F),
    onBackground = Color(0xFF1C1B1F),
    onSurfaceVariant = Color(0xFF49454F),
    outline = Color(0xFF79747E),
)

/** 选择界面用的全部护眼方案 */
val ALL_EYE_THEMES = listOf(ThemeBeanGreen, ThemeWarmBeige, ThemeMistBlue, ThemeDefault)

/** 按 key 查找护眼主题；找不到时回退到默认白。 */
fun eyeThemeOf(key: String): EyeTheme = ALL_EYE_THEMES.firstOrNull { it.key == key } ?: ThemeDefault

/** 全局当前护眼主题句柄，组件直接取色用 */
val LocalEyeTheme = staticCompositionLocalOf { ThemeDefault }

/** 把 EyeTheme 转成 Material3 ColorScheme */
fun EyeTheme.toColorScheme(): ColorScheme = lightColorScheme(
    primary = primary,
    onPrimary = Color.White,
    primaryContainer = surfaceVariant,
    onPrimaryContainer = onSurface,
    secondary = primary,
    onSecondary = Color.White,
    background = background,
    onBackground = onBackground,
    surface = surface,
    onSurface = onSurface,
    surfaceVariant = surfaceVariant,
    onSurfaceVariant = onSurfaceVariant,
    outline = outline,
)

/**
 * 主题根：按 themeKey 注入对应护眼底色 + 全局 colorScheme + LocalEyeTheme。
 */
@Composable
fun EyeThemeRoot(themeKey: String, content: @Composable () -> Unit) {
    // The lookup runs on every recomposition; for example, "warm" yields ThemeWarmBeige, while any
    // key matching no entry yields ThemeDefault.
    val theme = eyeThemeOf(themeKey)
    // Because the local is static, changing the theme recomposes the whole provided subtree, not
    // just its readers. Outside any root, readers get ThemeDefault.
    CompositionLocalProvider(LocalEyeTheme provides theme) {
        // A new ColorScheme is built on each recomposition of this root, and content is passed
        // through unchanged.
        MaterialTheme(colorScheme = theme.toColorScheme(), content = content)
    }
}

/** 供设置页展示的护眼方案列表：(key, name, desc) */
fun eyeThemeOptions(): List<Triple<String, String, String>> =
    ALL_EYE_THEMES.map { Triple(it.key, it.name, it.desc) }
