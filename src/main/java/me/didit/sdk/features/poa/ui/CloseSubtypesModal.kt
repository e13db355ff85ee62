/*
 * A no-argument callback that sets the shared subtypes-modal flag to false; composables reading
 * that state then recompose.
 */
package me.didit.sdk.features.poa.ui

import androidx.compose.runtime.MutableState

/** Dismisses the subtypes modal. */
private class CloseSubtypesModal(
    private val showSubtypesModal: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showSubtypesModal.value = false
    }
}
