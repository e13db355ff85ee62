/*
 * Gson target for one resubmit entry; JSON keys feature and reason map directly onto these fields.
 */
package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

data class ResubmitReasonRaw(
    @SerializedName("feature") val feature: String,
    @SerializedName("reason") val reason: String,
)
