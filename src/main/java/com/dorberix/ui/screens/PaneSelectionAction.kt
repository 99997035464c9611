/*
 * Forwards a chosen pane index to the view model along with the order value. The order value is
 * read at call time, so later changes to order are picked up.
 */
package com.dorberix.ui.screens

import androidx.compose.runtime.State
import com.dorberix.QuizViewModel

internal class PaneSelectionAction(
        private val vm: QuizViewModel,
        private val order: State<Int>,
) : (Int) -> Unit {
    override fun invoke(index: Int) { vm.setTrainSelection(index, order.value) }
}
