/*
 * Exposes the fiat view model's reviewed call as a no-argument callback function.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.feature.funding.FiatViewModel

internal class FiatReviewedAction(private val viewModel: FiatViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.reviewed()
    }
}
