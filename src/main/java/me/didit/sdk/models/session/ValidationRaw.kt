/*
 * Gson target for optional input limits: regex, length bounds, numeric bounds and an error message
 * kept as raw JSON of any shape; absent keys stay null.
 */
package me.didit.sdk.models.session

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

data class ValidationRaw(
    @SerializedName("pattern") val pattern: String? = null,
    @SerializedName("min_length") val minLength: Int? = null,
    @SerializedName("max_length") val maxLength: Int? = null,
    @SerializedName("min") val min: Double? = null,
    @SerializedName("max") val max: Double? = null,
    @SerializedName("error_message") val errorMessage: JsonElement? = null,
)
