/*
 * Gson maps JSON keys onto a country's name and its optional map of phone channels keyed by
 * string.
 */
package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

data class PhoneCountryChannelsRaw(
    @SerializedName("name") val name: String,
    @SerializedName("channels") val channels: Map<String, PhoneChannelInfoRaw>? = null
)
