/*
 * Passes each chart interval string it receives, unchanged, to the view model's interval call.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.feature.forex.ForexViewModel

internal class ForexChartIntervalFunction(
  private val viewModel: ForexViewModel,
) : (String) -> Unit {
  override fun invoke(interval: String) {
    viewModel.interval(interval)
  }
}
