/*
 * Maps each collected page index to a train op: 0 when it equals addPage, 1 for any other page;
 * for example, addPage 0 and value 2 gives 1.
 */
package com.dorberix.ui.screens

import com.dorberix.QuizViewModel
import kotlinx.coroutines.flow.FlowCollector

internal class TrainOpCollector(
        private val vm: QuizViewModel,
        private val addPage: Int,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        vm.setTrainOp(if (value == addPage) 0 else 1)
    }
}
