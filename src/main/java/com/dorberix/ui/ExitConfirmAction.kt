/*
 * Only sets the shared flag to true; whatever observes it shows the dialog and must reset it.
 */
package com.dorberix.ui

/** 显示退出确认弹窗。 */
internal class ExitConfirmAction(
    private val showExitConfirm: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override operator fun invoke() {
        showExitConfirm.value = true
    }
}
