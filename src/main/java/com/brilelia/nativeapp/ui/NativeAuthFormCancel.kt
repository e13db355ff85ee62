/*
 * Forwards each invocation to the view model's cancelNativeIdentity, so it works as a cancel
 * callback.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.feature.account.AuthViewModel

internal class NativeAuthFormCancel(private val viewModel: AuthViewModel) : () -> Unit {
    override fun invoke() = viewModel.cancelNativeIdentity()
}
