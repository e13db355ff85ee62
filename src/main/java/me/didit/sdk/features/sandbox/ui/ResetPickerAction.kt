package me.didit.sdk.features.sandbox.ui

import androidx.compose.runtime.MutableState

/** Returns the picker to the outcome list and clears the arm error. */
internal class ResetPickerAction(
    private val viewState: MutableState<SandboxPickerView>,
    private val armErrorState: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        // Clearing the error here keeps a failed arm from showing after returning.
        viewState.value = SandboxPickerView.OUTCOME
        armErrorState.value = false
    }
}
