/*
 * A no-argument callback that sets the shared languages-modal flag to true; composables reading
 * that state then recompose.
 */
package me.didit.sdk.features.poa.ui

import androidx.compose.runtime.MutableState

/** Opens the languages modal. */
private class OpenLanguagesModal(
    private val showLanguagesModal: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showLanguagesModal.value = true
    }
}
