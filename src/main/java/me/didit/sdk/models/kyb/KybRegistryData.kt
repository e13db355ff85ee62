package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

/** The registry's own record of the company, where it differs from the resolved fields. */
data class KybRegistryData(
    @SerializedName("incorporation_date") val incorporationDate: String? = null,
)
