/*
 * Wraps AccountViewModel.refresh in a no-argument callback object visible only inside this file.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.feature.account.AccountViewModel

private class RefreshAccountAction41(private val model: AccountViewModel) : () -> Unit {
    override fun invoke() = model.refresh()
}
