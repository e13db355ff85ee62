/*
 * Hides the editor by setting the shared show-editor flag to false.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.runtime.MutableState

private class CloseEditorAction(
    private val showEditor: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showEditor.value = false
    }
}
