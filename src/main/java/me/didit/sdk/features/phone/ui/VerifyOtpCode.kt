/*
 * Callback object that submits the current OTP state value to the coordinator's verifyCode, with
 * no in-progress check.
 */
package me.didit.sdk.features.phone.ui

import androidx.compose.runtime.MutableState
import me.didit.sdk.features.phone.PhoneCoordinator

internal class VerifyOtpCode(
    private val coordinator: PhoneCoordinator,
    private val otpCode: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        coordinator.verifyCode(otpCode.value)
    }
}
