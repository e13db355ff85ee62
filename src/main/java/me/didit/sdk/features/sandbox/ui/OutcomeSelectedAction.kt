package me.didit.sdk.features.sandbox.ui

import androidx.compose.runtime.MutableState

/** Stores the chosen outcome status and moves the picker to the trigger list. */
internal class OutcomeSelectedAction(
    private val selectedOutcomeStatusState: MutableState<String>,
    private val viewState: MutableState<SandboxPickerView>,
    private val armErrorState: MutableState<Boolean>,
) : (String) -> Unit {

    override fun invoke(status: String) {
        // The status is kept so the trigger view can use it.
        selectedOutcomeStatusState.value = status
        viewState.value = SandboxPickerView.TRIGGER
        // A new outcome starts without the error from an earlier failed arm.
        armErrorState.value = false
    }
}
