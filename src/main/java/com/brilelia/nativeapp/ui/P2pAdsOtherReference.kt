/*
 * Wraps a bound reference to P2pViewModel.ads as a zero-argument function; invoke calls ads on the
 * model given at construction.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.feature.services.P2pViewModel
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class P2pAdsOtherReference(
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
    /**
     * The receiver cast restores the model's type.
     */
    override fun invoke() {
        (this.receiver as P2pViewModel).ads()
    }
}
