/*
 * Hides the age-group picker by writing false into the caller's shared showAgePicker state.
 */
package com.dorberix.ui.screens

import androidx.compose.runtime.MutableState

class AgePickerDismiss(private val showAgePicker: MutableState<Boolean>) : () -> Unit {
        /** Closes the age-group picker dialog. */
        override operator fun invoke() {
            setShowAgePicker(showAgePicker, false)
        }
    }
