/*
 * JSON shape of a subtype's settings, where enabled arrives as a Boolean rather than an integer.
 */
package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

data class PoaSubtypeConfigRaw(
    @SerializedName("enabled") val enabled: Boolean = false,
    @SerializedName("max_age_months") val maxAgeMonths: Int? = null
)
