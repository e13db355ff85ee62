package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

/** Document requirements (fields to match). */
data class KybDocumentRequirements(
    @SerializedName("must_match") val mustMatch: List<KybDocumentMatchField>? = null,
)
