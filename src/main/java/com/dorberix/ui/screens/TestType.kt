/*
 * Data class grouping a test type's name, description, key and colour, compared by value.
 */
package com.dorberix.ui.screens

import androidx.compose.ui.graphics.Color

internal data class TestType(val name: String, val desc: String, val key: String, val color: Color)
