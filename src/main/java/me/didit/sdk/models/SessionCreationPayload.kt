package me.didit.sdk.models

import com.google.gson.annotations.SerializedName

/**
 * Payload for creating a verification session
 */
data class SessionCreationPayload(
    
    /** Custom data to include in the session */
    @SerializedName("vendor_data")
    val vendorData: String? = null,
    
    /** Language code for the verification flow */
    val language: String? = null,
    
    /** Optional browser session ID */
    @SerializedName("browser_session_id")
    val browserSessionId: String? = null,

    /** Device identifier, also sent as the device_id query parameter */
    @SerializedName("device_id")
    val deviceId: String? = null,
    
    /** Device fingerprint data */
    @SerializedName("fingerprint_v2")
    val fingerprintV2: Map<String, Any?>? = null
)
