/*
 * Runs the same three steps as AgeGroupChoice for an entry picked from a list. It stores the key
 * in selectedAgeGroup, calls commit with all shared states and the key as ageGroupKey, then closes
 * the picker. All state is owned by the caller.
 */
package com.dorberix.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dorberix.QuizViewModel
import com.dorberix.SettingsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** Helper that selects an age group entry and saves the change. */
class AgeGroupChoiceFromList(
    private val key: String,
    private val selectedAgeGroup: MutableState<String>,
    private val settings: SettingsManager,
    private val coroutineScope: CoroutineScope,
    private val quizMin: MutableIntState,
    private val quizUnlimited: MutableState<Boolean>,
    private val appMin: MutableIntState,
    private val appUnlimited: MutableState<Boolean>,
    private val noSettingsPin: MutableState<Boolean>,
    private val syncDebounceJob: MutableState<Job?>,
    private val vm: QuizViewModel,
    private val showAgePicker: MutableState<Boolean>
) : () -> Unit {
    /** Updates the selected age group and closes the picker. */
    override operator fun invoke() {
        // Updating the state before committing means commit's selectedAgeGroup already agrees with
        // ageGroupKey.
        setSelectedAgeGroup(selectedAgeGroup, key)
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
            ageGroupKey = key
        )
        // Hiding the picker is the last step, so it closes only after both updates have been made.
        setShowAgePicker(showAgePicker, false)
    }
}
