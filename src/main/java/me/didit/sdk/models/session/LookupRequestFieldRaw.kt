package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

/**
 * A single field of a lookup request form.
 */
data class LookupRequestFieldRaw(
    @SerializedName("key")
    val key: String,

    @SerializedName("label")
    val label: String? = null,

    @SerializedName("required")
    val required: Boolean? = null,

    @SerializedName("format")
    val format: LookupFieldFormatRaw? = null,

    @SerializedName("error")
    val error: String? = null,

    @SerializedName("options")
    val options: List<String>? = null,

    @SerializedName("hint")
    val hint: String? = null,
)
