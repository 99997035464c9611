package com.dorberix.ui.screens

import androidx.compose.ui.graphics.Color

/** Colour set for a tab: container, pill, selected and unselected. */
internal data class TabColors(
  val container: Color,
  val pill: Color,
  val selected: Color,
  val unselected: Color,
)
