/*
 * Wraps the forex view model's dismissMessage call as a no-argument callback.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.feature.forex.ForexViewModel

internal class DismissMessageAction(
  private val viewModel: ForexViewModel,
) : () -> Unit {
  override fun invoke() {
    viewModel.dismissMessage()
  }
}
