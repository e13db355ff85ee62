/*
 * Gson-mapped reply to an email verification call with every field nullable; isCodeSent is true
 * whenever code_size is present, whatever its value.
 */
package me.didit.sdk.core.network

import com.google.gson.annotations.SerializedName

data class EmailVerifyResponse(
    @SerializedName("code_size") val codeSize: Int? = null,
    @SerializedName("email") val email: String? = null,
    @SerializedName("next_step") val nextStep: String? = null,
    @SerializedName("valid") val valid: Boolean? = null,
    @SerializedName("status") val status: String? = null,
) {
    val isCodeSent: Boolean get() = codeSize != null
}
