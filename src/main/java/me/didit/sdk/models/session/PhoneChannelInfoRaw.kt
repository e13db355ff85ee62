package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

/** Phone channel info (max retries). */
data class PhoneChannelInfoRaw(
    @SerializedName("max_retries") val maxRetries: Int = 0
)
