/*
 * Holds a wallet verification's id, provider, authorize URL and device as non-null typed values.
 */
package me.didit.sdk.features.idmethods

import me.didit.sdk.models.session.WalletProvider

internal data class WalletStartResult(
    val walletVerificationId: String,
    val provider: WalletProvider,
    val authorizeUrl: String,
    val device: WalletDevice,
)
