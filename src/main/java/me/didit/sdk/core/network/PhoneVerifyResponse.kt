package me.didit.sdk.core.network

import com.google.gson.annotations.SerializedName

/**
 * Phone verification response.
 * Returned when sending a phone verification code.
 */
internal data class PhoneVerifyResponse(
    @SerializedName("code_size")
    val codeSize: Int? = null,
    
    @SerializedName("phone_number")
    val phoneNumber: String? = null,
    
    @SerializedName("preferred_channel")
    val preferredChannel: String? = null,
    
    @SerializedName("next_step")
    val nextStep: String? = null,
    
    @SerializedName("valid")
    val valid: Boolean? = null,
    
    @SerializedName("status")
    val status: String? = null
) {
    /**
     * Check if the code was successfully sent.
     * A sent code is recognised by the presence of code_size.
     */
    val isCodeSent: Boolean
        get() = codeSize != null
}
