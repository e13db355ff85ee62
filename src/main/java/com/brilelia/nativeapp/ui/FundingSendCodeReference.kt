/*
 * Wraps a bound reference to FundingViewModel.sendCode as a zero-argument function that calls
 * sendCode on the given model.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.feature.funding.FundingViewModel
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

private class FundingSendCodeReference(
    viewModel: FundingViewModel,
) : FunctionReferenceImpl(0, viewModel, FundingViewModel::class.java, "sendCode", "sendCode()V", 0),
    Function0<Any?> {
    override fun invoke(): Any? {
        return (this.receiver as FundingViewModel).sendCode()
    }
}
