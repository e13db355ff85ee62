/*
 * No-argument callback object that only forwards to the coordinator's goBackToInput.
 */
package me.didit.sdk.features.phone.ui

import me.didit.sdk.features.phone.PhoneCoordinator

internal class GoBackToInput(
    private val coordinator: PhoneCoordinator,
) : () -> Unit {
    override fun invoke() {
        coordinator.goBackToInput()
    }
}
