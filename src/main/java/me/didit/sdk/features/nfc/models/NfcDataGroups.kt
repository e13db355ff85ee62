package me.didit.sdk.features.nfc.models

import com.google.gson.annotations.SerializedName

/**
 * Data Groups read from the NFC document.
 */
data class NfcDataGroups(
    @SerializedName("DG1")
    val dg1: String?,
    @SerializedName("DG2")
    val dg2: String?,
    @SerializedName("DG7")
    val dg7: String?,
    @SerializedName("DG11")
    val dg11: String?
)
