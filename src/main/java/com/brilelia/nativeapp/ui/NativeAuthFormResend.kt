/*
 * Forwards each invocation to the view model's resend, so it works as a resend callback.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.feature.account.AuthViewModel

internal class NativeAuthFormResend(private val viewModel: AuthViewModel) : () -> Unit {
    override fun invoke() = viewModel.resend()
}
