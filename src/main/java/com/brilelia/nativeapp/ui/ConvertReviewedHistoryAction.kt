/*
 * Exposes the convert view model's reviewedHistory call as a no-argument function for use as a
 * callback.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.feature.convert.ConvertViewModel

internal class ConvertReviewedHistoryAction(private val viewModel: ConvertViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.reviewedHistory()
    }
}
