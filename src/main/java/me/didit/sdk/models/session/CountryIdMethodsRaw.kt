package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

/** Wire-level container; every field is optional. */
data class CountryIdMethodsRaw(
    @SerializedName("country") val country: String? = null,
    @SerializedName("document") val document: DocumentMethodConfigRaw? = null,
    @SerializedName("id_lookup") val idLookup: IdLookupMethodConfigRaw? = null,
    @SerializedName("wallet") val wallet: WalletMethodConfigRaw? = null,
)
