/*
 * Exposes the view model's eligibility call as a no-argument function that a caller can hand over
 * as a plain callback.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.feature.services.AccountToolsViewModel

internal class ClosureEligibilityAction(private val viewModel: AccountToolsViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.eligibility()
    }
}
