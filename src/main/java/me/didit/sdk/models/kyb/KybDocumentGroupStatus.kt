package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

/**
 * Status counts for a document group.
 */
data class KybDocumentGroupStatus(
    @SerializedName("total") val total: Int,
    @SerializedName("approved") val approved: Int,
    @SerializedName("pending") val pending: Int,
    @SerializedName("other") val other: Int
)
