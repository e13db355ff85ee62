package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

/**
 * Payload for selecting a company.
 */
data class KybSelectPayload(
    @SerializedName("kyb_response_id")
    val kybResponseId: String
)
