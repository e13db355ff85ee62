package com.brilelia.nativeapp.feature.funding

import androidx.compose.runtime.Immutable
import androidx.compose.runtime.Stable
import com.brilelia.nativeapp.feature.spot.money
import com.brilelia.nativeapp.feature.spot.rows
import java.math.BigDecimal
import org.json.JSONObject

@Stable
data class FundingNetwork(
  val chain: String,
  val label: String,
  val deposit: Boolean,
  val withdraw: Boolean,
)

@Immutable
data class FundingAsset(
  val symbol: String,
  val name: String,
  val id: String,
  val balance: BigDecimal,
  val chains: List<FundingNetwork>,
  val raw: JSONObject,
)

internal fun fundingAssets(rows: List<JSONObject>): List<FundingAsset> {
  return rows.mapNotNull { row ->
    val symbol = row.optString("currencySymbol").ifBlank { return@mapNotNull null }
    // Fiat rows are dropped, as are rows with a blank symbol above.
    if (row.optString("curnType") == "Fiat") return@mapNotNull null
    // Without an ids array the asset has no networks; a network allows deposit or withdraw only
    // when its flag is exactly 1.
    FundingAsset(
      symbol = symbol,
      name = row.optString("currencyName", symbol),
      id = row.optString("currencyId"),
      balance = row.money("balance"),
      chains = (row.optJSONArray("ids")?.rows() ?: emptyList()).map { chain ->
        FundingNetwork(
          chain = chain.optString("id"),
          label = chain.optString("basecoin"),
          deposit = chain.optInt("depositEnable") == 1,
          withdraw = chain.optInt("withdrawEnable") == 1,
        )
      },
      raw = row,
    )
  }
}
