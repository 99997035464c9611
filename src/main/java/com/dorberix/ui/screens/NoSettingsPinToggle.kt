/*
 * Handles the settings-protection switch. It stores the new value in noSettingsPin, marks
 * noPinToggled, then calls commit with every shared settings state and the value as
 * noSettingsPinValue.
 */
package com.dorberix.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dorberix.QuizViewModel
import com.dorberix.SettingsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** Helper that commits settings-lock changes when the protection toggle changes. */
class NoSettingsPinToggle(
    private val noSettingsPin: MutableState<Boolean>,
    private val noPinToggled: MutableState<Boolean>,
    private val settings: SettingsManager,
    private val coroutineScope: CoroutineScope,
    private val quizMin: MutableIntState,
    private val quizUnlimited: MutableState<Boolean>,
    private val appMin: MutableIntState,
    private val appUnlimited: MutableState<Boolean>,
    private val selectedAgeGroup: MutableState<String>,
    private val syncDebounceJob: MutableState<Job?>,
    private val vm: QuizViewModel
) : (Boolean) -> Unit {
    override operator fun invoke(input: Boolean) {
        // Written before commit, so the noSettingsPin state that commit receives already holds
        // input.
        setNoSettingsPin(noSettingsPin, input)
        // This is set to true on every change, whichever way the switch moves, and nothing here
        // clears it.
        setNoPinToggled(noPinToggled, true)
        // The new value reaches commit both through the state and through noSettingsPinValue.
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
            noSettingsPinValue = input
        )
    }
}
