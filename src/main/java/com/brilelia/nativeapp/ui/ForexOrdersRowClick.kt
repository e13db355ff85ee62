/*
 * Click handler that writes its captured order row into the shared selection state each time it is
 * invoked.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class ForexOrdersRowClick(
  private val row: JSONObject,
  private val selected: MutableState<JSONObject?>,
) : () -> Unit {
  override fun invoke() {
    selected.value = row
  }
}
