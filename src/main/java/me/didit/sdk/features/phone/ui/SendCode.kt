/*
 * Callback object that calls the coordinator's sendCode directly, with no phone validity check.
 */
package me.didit.sdk.features.phone.ui

import me.didit.sdk.features.phone.PhoneCoordinator

internal class SendCode(
    private val coordinator: PhoneCoordinator,
) : () -> Unit {
    override fun invoke() {
        coordinator.sendCode()
    }
}
