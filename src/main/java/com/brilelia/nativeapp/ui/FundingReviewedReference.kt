/*
 * Wraps a bound reference to FundingViewModel.reviewed as a zero-argument function, so a caller
 * can hold it and invoke it later.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.feature.funding.FundingViewModel
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class FundingReviewedReference(
    viewModel: FundingViewModel,
) : FunctionReferenceImpl(0, viewModel, FundingViewModel::class.java, "reviewed", "reviewed()V", 0),
    Function0<Any?> {
    override fun invoke(): Any? {
        // Casts the stored receiver back to the model.
        return (this.receiver as FundingViewModel).reviewed()
    }
}
