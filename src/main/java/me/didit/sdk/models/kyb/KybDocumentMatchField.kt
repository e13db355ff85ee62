package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

/** A field that must be matched between the company details and the document. */
data class KybDocumentMatchField(
    @SerializedName("field") val field: String,
    @SerializedName("value") val value: String? = null,
    @SerializedName("severity") val severity: String? = null,
    @SerializedName("not_required_for_subtypes") val notRequiredForSubtypes: List<String>? = null,
)
