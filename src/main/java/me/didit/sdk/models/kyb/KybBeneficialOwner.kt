package me.didit.sdk.models.kyb

import com.google.gson.annotations.SerializedName

/**
 * A beneficial owner (person or company) the registry lists. [effectiveOwnershipPercent] may be a
 * fraction (0.3) or a percentage (30).
 */
data class KybBeneficialOwner(
    @SerializedName("name") val name: String = "",
    @SerializedName("first_name") val firstName: String = "",
    @SerializedName("last_name") val lastName: String = "",
    @SerializedName("entity_type") val entityType: String = "person",
    @SerializedName("roles") val roles: List<String> = emptyList(),
    @SerializedName("email") val email: String? = null,
    @SerializedName("effective_ownership_percent") val effectiveOwnershipPercent: Double? = null,
    @SerializedName("is_active") val isActive: Boolean = true,
)
