/*
 * Captures a target segment index and three shared states, then delegates to extendTo with them on
 * each call. Only the states can change between calls; next is fixed at construction.
 */
package com.dorberix.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class SmartExtendAction(
        private val next: Int,
        private val segment: MutableIntState,
        private val remainSec: MutableIntState,
        private val askExtend: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = extendTo(segment, remainSec, askExtend, next)
}
