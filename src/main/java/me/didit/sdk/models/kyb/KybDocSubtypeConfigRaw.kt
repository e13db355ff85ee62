package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

/**
 * Document subtype configuration from raw JSON.
 */
data class KybDocSubtypeConfigRaw(
    @SerializedName("enabled") val enabled: Boolean,
    @SerializedName("max_age_days") val maxAgeDays: Int? = null
)
