/*
 * One entry of a scenario's warnings list; feature may be absent.
 */
package me.didit.sdk.features.sandbox

import com.google.gson.annotations.SerializedName

internal data class SandboxWarningRaw(
    @SerializedName("feature") val feature: String? = null,
)
