package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

/** One entry in the `wallet.providers` array as the backend emits it. */
data class WalletProviderRaw(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String? = null,
    @SerializedName("availability") val availability: String? = null,
)
