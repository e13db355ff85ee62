package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

/**
 * An officer linked to the company.
 *
 * `kyc_session_url` is null when no KYC session is attached to the officer.
 */
data class KybOfficer(
    @SerializedName("uuid")
    val uuid: String,

    @SerializedName("name")
    val name: String,

    @SerializedName("designation")
    val designation: String,

    @SerializedName("role")
    val role: String,

    @SerializedName("nationality")
    val nationality: String? = null,

    @SerializedName("is_active")
    val isActive: Boolean,

    @SerializedName("kyc_status")
    val kycStatus: String? = null,

    @SerializedName("kyc_session_url")
    val kycSessionUrl: String? = null
)
