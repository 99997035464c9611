/*
 * Gates edits to renameName; a 21-character entry leaves the previous text unchanged, not
 * truncated.
 */
package com.dorberix.ui.screens

import androidx.compose.runtime.MutableState

/** 名称最多 20 个字符，超出的输入被忽略 */
internal class RenameNameChangeHandler(
    private val renameName: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        if (it.length <= 20) renameName.value = it
    }
}
