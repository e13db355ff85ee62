/*
 * Wraps a bound reference to P2pViewModel.closeMerchant as a zero-argument function; invoke calls
 * closeMerchant on the model given at construction.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.feature.services.P2pViewModel
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class P2pCloseMerchantReference(
    viewModel: P2pViewModel,
) : FunctionReferenceImpl(
        0,
        viewModel,
        P2pViewModel::class.java,
        "closeMerchant",
        "closeMerchant()V",
        0,
    ),
    Function0<Any?> {
    /**
     * Returns Unit after calling closeMerchant on the stored receiver.
     */
    override fun invoke() {
        (this.receiver as P2pViewModel).closeMerchant()
    }
}
