/*
 * Exposes the customer services view model's reviewed call as a no-argument function for use as a
 * callback.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.feature.services.CustomerServicesViewModel

private class SupportReviewedAction(private val viewModel: CustomerServicesViewModel) : () -> Unit {
    override fun invoke() { viewModel.reviewed() }
}
