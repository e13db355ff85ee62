/*
 * Wraps a bound reference to P2pViewModel.refresh as a zero-argument function; invoke calls
 * refresh on the model given at construction.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.feature.services.P2pViewModel
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class P2pRefreshReference(
    viewModel: P2pViewModel,
) : FunctionReferenceImpl(
        0,
        viewModel,
        P2pViewModel::class.java,
        "refresh",
        "refresh()V",
        0,
    ),
    Function0<Any?> {
    /**
     * Returns Unit, which fits Function0<Any?>.
     */
    override fun invoke() {
        (this.receiver as P2pViewModel).refresh()
    }
}
