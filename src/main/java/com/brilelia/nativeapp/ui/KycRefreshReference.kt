/*
 * Wraps a bound reference to KycViewModel.refresh as a zero-argument function; the model is stored
 * as the receiver.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.feature.account.KycViewModel
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class KycRefreshReference(
    viewModel: KycViewModel,
) : FunctionReferenceImpl(0, viewModel, KycViewModel::class.java, "refresh", "refresh()V", 0),
    Function0<Any?> {
    /**
     * Returns Unit, which fits Function0<Any?>, after refreshing the bound model.
     */
    override fun invoke() {
        (this.receiver as KycViewModel).refresh()
    }
}
