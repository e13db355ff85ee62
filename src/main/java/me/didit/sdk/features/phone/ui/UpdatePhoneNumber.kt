/*
 * String callback that passes each edited phone number straight to the coordinator's
 * updatePhoneNumber.
 */
package me.didit.sdk.features.phone.ui

import me.didit.sdk.features.phone.PhoneCoordinator

internal class UpdatePhoneNumber(
    private val coordinator: PhoneCoordinator,
) : (String) -> Unit {
    override fun invoke(phoneNumber: String) {
        coordinator.updatePhoneNumber(phoneNumber)
    }
}
