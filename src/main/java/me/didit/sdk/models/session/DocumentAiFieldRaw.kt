/*
 * Holds one Document AI field as Gson reads it from a document's fields list.
 */
package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

data class DocumentAiFieldRaw(
    @SerializedName("key")
    val key: String,

    @SerializedName("name")
    val name: String,

    @SerializedName("type")
    val type: String,

    @SerializedName("required")
    val required: Boolean,
)
