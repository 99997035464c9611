/*
 * Lists the four bottom tabs, each pairing its shown label with its navigation route string.
 */
package com.dorberix.ui.screens

/**
 * 首页底部 Tab：显示文字与对应路由。
 */
enum class HomeTab(val label: String, val route: String) {
    SMART("智能练习", "tab_smart"),
    SPECIAL("专项练习", "tab_special"),
    CHALLENGE("闯关挑战", "tab_challenge"),
    PROFILE("个人中心", "tab_profile")
}
