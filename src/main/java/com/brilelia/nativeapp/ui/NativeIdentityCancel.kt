/*
 * File-private callback that forwards each invocation to the view model's cancelNativeIdentity.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.feature.account.AuthViewModel

private class NativeIdentityCancel(private val viewModel: AuthViewModel) : () -> Unit {
    override fun invoke() = viewModel.cancelNativeIdentity()
}
