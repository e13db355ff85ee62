/*
 * Wraps the view model's older call as a plain no-argument function value.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.feature.forex.ForexViewModel

internal class ForexChartOlderFunction(
  private val viewModel: ForexViewModel,
) : () -> Unit {
  override fun invoke() {
    viewModel.older()
  }
}
