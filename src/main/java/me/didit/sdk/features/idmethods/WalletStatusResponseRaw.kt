package me.didit.sdk.features.idmethods

import com.google.gson.annotations.SerializedName

import me.didit.sdk.models.session.WalletProviderRaw

/**
 * Raw wallet status-poll response. Internal-only.
 */
internal data class WalletStatusResponseRaw(
    @SerializedName("wallet_verification_id") val walletVerificationId: String? = null,
    @SerializedName("provider") val provider: WalletProviderRaw? = null,
    @SerializedName("outcome") val outcome: String? = null,
    @SerializedName("next_action") val nextAction: String? = null,
    @SerializedName("current_step") val currentStep: String? = null,
)
