/*
 * Wraps AccountViewModel.signOut as a no-argument callback that makes one call per invocation.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.feature.account.AccountViewModel

private class SignOutAction83_19(
    private val model: AccountViewModel
) : () -> Unit {
    override fun invoke() {
        model.signOut()
    }
}
