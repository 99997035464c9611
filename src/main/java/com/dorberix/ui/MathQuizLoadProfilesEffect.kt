/*
 * Coroutine effect body that asks the view model to load profiles, but only while the observed
 * profile list is still empty.
 */
package com.dorberix.ui

import androidx.compose.runtime.State
import com.dorberix.QuizViewModel
import com.dorberix.data.Profile
import kotlinx.coroutines.CoroutineScope

// Loads profiles once when none are present yet.
internal class MathQuizLoadProfilesEffect(
    private val vm: QuizViewModel,
    private val hbProfiles: State<List<Profile>>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (hbProfiles.value.isEmpty()) vm.loadProfiles()
    }
}
