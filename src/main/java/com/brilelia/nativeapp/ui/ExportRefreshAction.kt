/*
 * Exposes the account tools view model's refreshExports call as a no-argument function for use as
 * a callback.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.feature.services.AccountToolsViewModel

internal class ExportRefreshAction(private val viewModel: AccountToolsViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.refreshExports()
    }
}
