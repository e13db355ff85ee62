package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

/** Expected company details. */
data class KybExpectedDetailsRaw(
    @SerializedName("company_name") val companyName: String? = null,
    @SerializedName("registry_country") val registryCountry: String? = null,
    @SerializedName("registration_number") val registrationNumber: String? = null,
)
