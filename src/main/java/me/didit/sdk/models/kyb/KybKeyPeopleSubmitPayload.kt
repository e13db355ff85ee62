package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

/** Request body for submitting key people. */
data class KybKeyPeopleSubmitPayload(
    @SerializedName("parties") val parties: List<KybKeyPersonInput>,
    /** Optional locale code. */
    @SerializedName("locale") val locale: String? = null,
)
