package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

/**
 * Payload for a company search: the registry country (alpha-2, with a US state as `US-CA`) and a
 * company name and/or registration number. Null fields are left out of the JSON.
 */
data class KybSearchPayload(
    @SerializedName("country")
    val country: String,

    @SerializedName("company_name")
    val companyName: String? = null,

    @SerializedName("registration_number")
    val registrationNumber: String? = null
)
