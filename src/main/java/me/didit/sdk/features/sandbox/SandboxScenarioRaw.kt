package me.didit.sdk.features.sandbox

import com.google.gson.annotations.SerializedName

/**
 * Raw GSON DTO for a single sandbox scenario.
 */
internal data class SandboxScenarioRaw(
    @SerializedName("slug") val slug: String,
    @SerializedName("title") val title: String,
    @SerializedName("description") val description: String? = null,
    @SerializedName("default_status") val defaultStatus: String? = null,
    @SerializedName("warnings") val warnings: List<SandboxWarningRaw>? = null,
)
