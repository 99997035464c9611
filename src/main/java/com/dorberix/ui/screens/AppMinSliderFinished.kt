/*
 * Commits the app-minutes value once a slider drag ends. During the drag, AppMinSliderChange
 * writes each value into appMin. This class passes the latest appMin to commit as appMinValue,
 * together with every other shared settings state.
 */
package com.dorberix.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dorberix.QuizViewModel
import com.dorberix.SettingsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** Helper that commits the app-minutes slider value. */
class AppMinSliderFinished(
    private val appMin: MutableIntState,
    private val settings: SettingsManager,
    private val coroutineScope: CoroutineScope,
    private val quizMin: MutableIntState,
    private val quizUnlimited: MutableState<Boolean>,
    private val appUnlimited: MutableState<Boolean>,
    private val selectedAgeGroup: MutableState<String>,
    private val noSettingsPin: MutableState<Boolean>,
    private val syncDebounceJob: MutableState<Job?>,
    private val vm: QuizViewModel
) : () -> Unit {
    /**
     * This does not write appMin. It relies on AppMinSliderChange having already stored the final
     * drag value.
     */
    override fun invoke() {
        // For example, if the drag ends at 37.8, AppMinSliderChange stored 37, so appMinValue is
        // 37.
        commit(
            settings,
            coroutineScope,
            quizMin,
            quizUnlimited,
            appMin,
            appUnlimited,
            selectedAgeGroup,
            noSettingsPin,
            syncDebounceJob,
            vm,
            appMinValue = readAppMin(appMin)
        )
    }
}
