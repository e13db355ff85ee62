package me.didit.sdk.features.sandbox

import com.google.gson.annotations.SerializedName

/** Request body carrying the sandbox scenario code. */
internal data class SandboxArmPayload(
    @SerializedName("scenario") val scenario: String
)
