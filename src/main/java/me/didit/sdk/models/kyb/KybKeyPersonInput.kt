package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName
import java.util.UUID

/**
 * Key party (person or company) collected in a KYB flow.
 * [localId] is a client-side identifier and is not serialized.
 */
data class KybKeyPersonInput(
    @Transient val localId: String = UUID.randomUUID().toString(),

    @SerializedName("entity_type")
    val entityType: String,

    @SerializedName("full_name")
    val fullName: String? = null,

    @SerializedName("first_name")
    val firstName: String? = null,

    @SerializedName("last_name")
    val lastName: String? = null,

    @SerializedName("role")
    val role: String? = null,

    @SerializedName("position")
    val position: String? = null,

    @SerializedName("date_of_birth")
    val dateOfBirth: String? = null,

    @SerializedName("company_name")
    val companyName: String? = null,

    @SerializedName("registration_number")
    val registrationNumber: String? = null,

    @SerializedName("email")
    val email: String? = null,

    @SerializedName("ownership_percent")
    val ownershipPercent: Double? = null,

    @SerializedName("nationality")
    val nationality: String? = null,

    @SerializedName("phone_number")
    val phoneNumber: String? = null,

    @SerializedName("custom_fields")
    val customFields: Map<String, Any>? = null,

    @SerializedName("skip_verification")
    val skipVerification: Boolean? = null
)
