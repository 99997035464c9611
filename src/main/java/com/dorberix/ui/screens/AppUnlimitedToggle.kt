/*
 * Handles the app-level unlimited switch. It stores the new flag in appUnlimited, then calls
 * commit with all shared settings states and the flag as appUnlimitedValue.
 */
package com.dorberix.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dorberix.QuizViewModel
import com.dorberix.SettingsManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** Helper that commits app-level unlimited toggle changes. */
class AppUnlimitedToggle(
    private val appUnlimited: MutableState<Boolean>,
    private val settings: SettingsManager,
    private val coroutineScope: CoroutineScope,
    private val quizMin: MutableIntState,
    private val quizUnlimited: MutableState<Boolean>,
    private val appMin: MutableIntState,
    private val selectedAgeGroup: MutableState<String>,
    private val noSettingsPin: MutableState<Boolean>,
    private val syncDebounceJob: MutableState<Job?>,
    private val vm: QuizViewModel
) : (Boolean) -> Unit {
    override operator fun invoke(input: Boolean) {
        // The state is written first, so the appUnlimited state passed to commit already holds
        // input.
        setAppUnlimited(appUnlimited, input)
        // The flag reaches commit twice: through the updated state and through appUnlimitedValue.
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
            appUnlimitedValue = input
        )
    }
}
