/*
 * Wraps AccountViewModel.refresh as a no-argument callback; each invocation calls refresh once on
 * the captured model.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.feature.account.AccountViewModel

internal class RefreshAccountHandler(
            private val receiver: AccountViewModel,
        ) : () -> Unit {
            override fun invoke() = receiver.refresh()
        }
