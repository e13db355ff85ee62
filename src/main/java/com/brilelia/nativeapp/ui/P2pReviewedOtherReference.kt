/*
 * Wraps a bound reference to P2pViewModel.reviewed as a zero-argument function; invoke calls
 * reviewed on the model given at construction.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.feature.services.P2pViewModel
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class P2pReviewedOtherReference(
    viewModel: P2pViewModel,
) : FunctionReferenceImpl(
        0,
        viewModel,
        P2pViewModel::class.java,
        "reviewed",
        "reviewed()V",
        0,
    ),
    Function0<Any?> {
    /**
     * The stored receiver is cast back before the call.
     */
    override fun invoke() {
        (this.receiver as P2pViewModel).reviewed()
    }
}
