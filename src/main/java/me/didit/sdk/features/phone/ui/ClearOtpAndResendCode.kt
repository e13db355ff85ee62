/*
 * Callback object that empties the shared OTP code state and then asks the coordinator to resend
 * the code.
 */
package me.didit.sdk.features.phone.ui

import androidx.compose.runtime.MutableState
import me.didit.sdk.features.phone.PhoneCoordinator

internal class ClearOtpAndResendCode(
    private val coordinator: PhoneCoordinator,
    private val otpCode: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        otpCode.value = ""
        coordinator.resendCode()
    }
}
