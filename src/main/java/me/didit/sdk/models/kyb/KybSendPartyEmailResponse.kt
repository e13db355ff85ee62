package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

/**
 * Response from sending an email to a business party.
 */
data class KybSendPartyEmailResponse(
    @SerializedName("status")
    val status: String,

    @SerializedName("email")
    val email: String
)
