/*
 * Callback object that empties the shared OTP code state and then asks the coordinator to dismiss
 * the current error.
 */
package me.didit.sdk.features.phone.ui

import androidx.compose.runtime.MutableState
import me.didit.sdk.features.phone.PhoneCoordinator

internal class ClearOtpAndDismissError(
    private val coordinator: PhoneCoordinator,
    private val otpCode: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        otpCode.value = ""
        coordinator.dismissError()
    }
}
