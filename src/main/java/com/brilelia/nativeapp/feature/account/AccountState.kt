/*
 * Holds one immutable snapshot of account data and status flags; every field has a default, so a
 * no-argument instance is signed out, empty and idle.
 */
package com.brilelia.nativeapp.feature.account

import java.math.BigDecimal

/**
 * Lists start empty rather than null, while profile, totalUsd and updatedAt stay null until set.
 */
data class AccountState(
    val signedIn: Boolean = false,
    val loading: Boolean = false,
    val ready: Boolean = false,
    val stale: Boolean = false,
    val profile: AccountProfile? = null,
    val assets: List<AccountAsset> = emptyList(),
    val totalUsd: BigDecimal? = null,
    val error: String? = null,
    val updatedAt: Long? = null,
    val connected: Boolean = false,
    val local: Boolean = false,
    val history: List<AccountHistoryRow> = emptyList(),
    val historyLoading: Boolean = false,
    val historyError: String? = null,
    val historyCategory: String = "all",
    val historyMore: Boolean = false,
    val activity: List<AccountActivity> = emptyList(),
    val operationBusy: Boolean = false,
    val message: String? = null,
)
