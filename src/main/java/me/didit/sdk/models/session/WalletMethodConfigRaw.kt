package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

/** Wallet configuration as received from the backend. */
data class WalletMethodConfigRaw(
    @SerializedName("enabled") val enabled: Boolean? = null,
    @SerializedName("fallback_to_document") val fallbackToDocument: Boolean? = null,
    @SerializedName("providers") val providers: List<WalletProviderRaw>? = null,
)
