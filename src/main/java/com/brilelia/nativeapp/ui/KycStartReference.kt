/*
 * Wraps a bound reference to KycViewModel.start as a zero-argument function; the constructor's
 * model becomes the receiver.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.feature.account.KycViewModel
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class KycStartReference(
    viewModel: KycViewModel,
) : FunctionReferenceImpl(0, viewModel, KycViewModel::class.java, "start", "start()V", 0),
    Function0<Any?> {
    /**
     * Calling it starts the bound model and returns Unit.
     */
    override fun invoke() {
        (this.receiver as KycViewModel).start()
    }
}
