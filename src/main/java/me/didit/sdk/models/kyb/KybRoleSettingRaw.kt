package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

/**
 * Wire shape of one workflow role setting (`kyb_role_settings`): whether a key-people role is
 * enabled, whether its parties must pass KYC, and whether their verification may be skipped.
 */
data class KybRoleSettingRaw(
    @SerializedName("role")
    val role: String,
    @SerializedName("enabled")
    val enabled: Boolean = true,
    @SerializedName("require_kyc")
    val requireKyc: Boolean = true,
    @SerializedName("allow_skip")
    val allowSkip: Boolean = false,
)
