/*
 * A no-argument callback that sets the shared subtypes-modal flag to true, so composables reading
 * it recompose.
 */
package me.didit.sdk.features.poa.ui

import androidx.compose.runtime.MutableState

/** Opens the subtypes modal. */
private class OpenSubtypesModal(
    private val showSubtypesModal: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showSubtypesModal.value = true
    }
}
