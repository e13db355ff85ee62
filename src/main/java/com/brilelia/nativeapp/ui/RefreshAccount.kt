/*
 * Wraps accountModel.refresh as a no-argument function object and calls it once per invocation.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.feature.account.AccountViewModel

private class RefreshAccount(
    private val accountModel: AccountViewModel,
) : () -> Unit {
    override fun invoke() = accountModel.refresh()
}
