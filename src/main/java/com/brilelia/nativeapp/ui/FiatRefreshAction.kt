/*
 * Exposes the fiat view model's refresh call as a no-argument callback function.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.feature.funding.FiatViewModel

internal class FiatRefreshAction(private val viewModel: FiatViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
