/*
 * Code callback that calls verifyCode only while isVerifyingCode is false. It ignores repeated
 * submissions made while a verification is in progress.
 */
package me.didit.sdk.features.phone.ui

import androidx.compose.runtime.State
import me.didit.sdk.features.phone.PhoneCoordinator

internal class VerifyCodeUnlessVerifying(
    private val coordinator: PhoneCoordinator,
    private val isVerifyingCode: State<Boolean>,
) : (String) -> Unit {
    override fun invoke(code: String) {
        if (!isVerifyingCode.value) {
            coordinator.verifyCode(code)
        }
    }
}
