/*
 * Names one network and whether it allows deposits and withdrawals.
 */
package com.brilelia.nativeapp.feature.funding

data class FundingNetwork(
    val id: String,
    val name: String,
    val deposits: Boolean,
    val withdrawals: Boolean
)
