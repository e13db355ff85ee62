/*
 * Wraps a bound reference to P2pViewModel.ads as a zero-argument function that runs ads on the
 * bound model.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.feature.services.P2pViewModel
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The super arguments give arity 0, the receiver, class, name and void descriptor.
 */
private class P2pAdsReference(
    viewModel: P2pViewModel,
) : FunctionReferenceImpl(
        0,
        viewModel,
        P2pViewModel::class.java,
        "ads",
        "ads()V",
        0,
    ),
    Function0<Any?> {
    override fun invoke() {
        (this.receiver as P2pViewModel).ads()
    }
}
