package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

/** Raw, Gson-deserialized per-method ID lookup config. */
data class IdLookupMethodConfigRaw(
    @SerializedName("enabled") val enabled: Boolean? = null,
    @SerializedName("needs_selfie") val needsSelfie: Boolean? = null,
    @SerializedName("max_attempts") val maxAttempts: Int? = null,
    @SerializedName("fallback_to_document") val fallbackToDocument: Boolean? = null,
    @SerializedName("consent") val consent: String? = null,
    @SerializedName("request_fields") val requestFields: List<LookupRequestFieldRaw>? = null,
)
