/*
 * Callback object that clears the shared OTP code state before telling the coordinator to go back
 * to the phone input step.
 */
package me.didit.sdk.features.phone.ui

import androidx.compose.runtime.MutableState
import me.didit.sdk.features.phone.PhoneCoordinator

internal class ClearOtpAndGoBackToInput(
    private val coordinator: PhoneCoordinator,
    private val otpCode: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        otpCode.value = ""
        coordinator.goBackToInput()
    }
}
