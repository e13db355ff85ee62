/*
 * One fundable asset with its wallet, BigDecimal available balance, networks and the raw source
 * JSON kept alongside.
 */
package com.brilelia.nativeapp.feature.funding

import java.math.BigDecimal
import org.json.JSONObject

data class FundingAsset(
    val symbol: String,
    val name: String,
    val walletId: String,
    val available: BigDecimal,
    val networks: List<FundingNetwork>,
    val source: JSONObject
)
