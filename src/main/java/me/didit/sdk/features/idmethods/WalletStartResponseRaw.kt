package me.didit.sdk.features.idmethods

import com.google.gson.annotations.SerializedName

import me.didit.sdk.models.session.WalletProviderRaw

/**
 * Raw wire shape of the wallet start response. Internal-only.
 */
internal data class WalletStartResponseRaw(
    @SerializedName("wallet_verification_id") val walletVerificationId: String? = null,
    @SerializedName("provider") val provider: WalletProviderRaw? = null,
    @SerializedName("authorize_url") val authorizeUrl: String? = null,
    @SerializedName("device") val device: String? = null,
)
