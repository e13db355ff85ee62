package me.didit.sdk.features.kyb.components

import me.didit.sdk.features.kyb.UsState

/**
 * Forwards the selected state to the parent, then dismisses the picker.
 */
private class StateSelectedAndDismiss(
    private val onStateSelected: (UsState) -> Unit,
    private val onDismiss: () -> Unit,
) : (UsState) -> Unit {
    override fun invoke(state: UsState) {
        // The parent sees the selection first, and if that callback throws, dismissal is skipped.
        onStateSelected(state)
        onDismiss()
    }
}
