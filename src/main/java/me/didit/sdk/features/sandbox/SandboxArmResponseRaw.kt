package me.didit.sdk.features.sandbox

import com.google.gson.annotations.SerializedName

/** Snake-case API DTO for the sandbox arm response. */
internal data class SandboxArmResponseRaw(
    @SerializedName("session_id") val sessionId: String? = null,
    @SerializedName("scenario") val scenario: String? = null,
    @SerializedName("status") val status: String? = null
)
