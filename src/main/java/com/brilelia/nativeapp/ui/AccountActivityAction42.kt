/*
 * Wraps AccountViewModel.activity in a no-argument callback object visible only inside this file.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.feature.account.AccountViewModel

private class AccountActivityAction42(private val model: AccountViewModel) : () -> Unit {
    override fun invoke() = model.activity()
}
