/*
 * Wraps a bound reference to P2pViewModel.moreAds as a zero-argument function; invoke calls
 * moreAds on the model given at construction.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.feature.services.P2pViewModel
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class P2pMoreAdsReference(
    viewModel: P2pViewModel,
) : FunctionReferenceImpl(
        0,
        viewModel,
        P2pViewModel::class.java,
        "moreAds",
        "moreAds()V",
        0,
    ),
    Function0<Any?> {
    /**
     * The receiver is cast back to P2pViewModel first.
     */
    override fun invoke() {
        (this.receiver as P2pViewModel).moreAds()
    }
}
