package com.brilelia.nativeapp.feature.account

import java.math.BigDecimal

/**
 * One wallet currency: the spot balance ([available], [locked]), the funding (P2P) balance and the
 * futures (perpetual) balance, each with its held part.
 */
data class AccountAsset(
    val id: String,
    val symbol: String,
    val available: BigDecimal,
    val locked: BigDecimal,
    val funding: BigDecimal,
    val fundingLocked: BigDecimal,
    val futures: BigDecimal,
    val futuresLocked: BigDecimal,
    val icon: String,
)
