/*
 * Click handler that writes its captured balance row into the shared balance-detail state each
 * time it is invoked.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class ForexWalletBalanceRowClick(
  private val row: JSONObject,
  private val balanceDetail: MutableState<JSONObject?>,
) : () -> Unit {
  override fun invoke() {
    balanceDetail.value = row
  }
}
