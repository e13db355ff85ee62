package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

/**
 * One company found by a registry search. [kybResponseId] identifies it when it is selected.
 */
data class KybCompanySearchResult(
    @SerializedName("kyb_response_id") val kybResponseId: String,
    @SerializedName("name") val name: String,
    @SerializedName("registration_number") val registrationNumber: String? = null,
    @SerializedName("status") val status: String? = null,
    @SerializedName("type") val type: String? = null,
)
