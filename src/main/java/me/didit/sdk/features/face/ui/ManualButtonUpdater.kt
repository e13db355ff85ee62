/*
 * A callback that sets the showManualButton Compose state to whatever boolean it receives.
 */
package me.didit.sdk.features.face.ui

import androidx.compose.runtime.MutableState

internal class ManualButtonUpdater(
    private val showManualButton: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        showManualButton.value = value
    }
}
