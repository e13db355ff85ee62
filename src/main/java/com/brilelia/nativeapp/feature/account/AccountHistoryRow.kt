/*
 * Immutable history entry; amount, status and date are all plain strings.
 */
package com.brilelia.nativeapp.feature.account

data class AccountHistoryRow(
    val id: String,
    val type: String,
    val asset: String,
    val amount: String,
    val status: String,
    val date: String,
)
