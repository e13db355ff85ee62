/*
 * String callback that stores each new OTP value in the shared state exactly as given.
 */
package me.didit.sdk.features.phone.ui

import androidx.compose.runtime.MutableState

internal class UpdateOtpCode(
    private val otpCode: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        otpCode.value = value
    }
}
