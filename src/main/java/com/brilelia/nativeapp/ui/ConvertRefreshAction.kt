/*
 * Exposes the convert view model's refresh call as a no-argument function that can be passed as a
 * callback.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.feature.convert.ConvertViewModel

internal class ConvertRefreshAction(private val viewModel: ConvertViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
