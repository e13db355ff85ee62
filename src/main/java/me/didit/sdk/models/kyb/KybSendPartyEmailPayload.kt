package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

/**
 * Payload for sending an email to a business party.
 */
data class KybSendPartyEmailPayload(
    @SerializedName("party_type")
    val partyType: String,

    @SerializedName("party_uuid")
    val partyUuid: String,

    @SerializedName("email")
    val email: String,

    @SerializedName("locale")
    val locale: String? = null
)
