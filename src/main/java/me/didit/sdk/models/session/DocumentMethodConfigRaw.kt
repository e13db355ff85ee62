package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

/** Wire shape for the `document` method. */
data class DocumentMethodConfigRaw(
    /**
     * Whether this method is enabled for the session; null when the field
     * is absent.
     */
    @SerializedName("enabled") val enabled: Boolean? = null,
)
