/*
 * Bundles two text fields, a route string, a Compose color and an integer icon id into one
 * immutable value.
 */
package com.dorberix.ui.screens

import androidx.compose.ui.graphics.Color

/**
 * As a data class, its equality, hashing and copy cover all five fields.
 */
data class Entry(
    val title: String,
    val desc: String,
    val route: String,
    val color: Color,
    val iconRes: Int
)
