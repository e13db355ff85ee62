package me.didit.sdk.features.sandbox

import com.google.gson.annotations.SerializedName

/** Snake-case API DTO for the sandbox scenario catalog. */
internal data class SandboxCatalogRaw(
    @SerializedName("scenarios") val scenarios: List<SandboxScenarioRaw>? = null
)
