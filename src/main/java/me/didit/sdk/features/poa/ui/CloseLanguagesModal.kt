/*
 * A no-argument callback that sets the shared languages-modal flag to false; composables reading
 * it recompose on the change.
 */
package me.didit.sdk.features.poa.ui

import androidx.compose.runtime.MutableState

/** Dismisses the languages modal. */
private class CloseLanguagesModal(
    private val showLanguagesModal: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showLanguagesModal.value = false
    }
}
