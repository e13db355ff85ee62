/*
 * Builds the UI-facing key person from its parsed JSON form. Every field is copied unchanged
 * except name, which falls back to the full name.
 */
package me.didit.sdk.models.kyb

// Built from KeyPeoplePendingRaw; name falls back to fullName when blank.
data class KeyPeoplePending(
    val uuid: String,
    val entityType: String,
    val name: String,
    val role: String?,
    val position: String?,
    val nationality: String?,
    val ownershipPercent: Double?,
    val status: String,
    val subFlow: String,
    val verificationLink: String?,
    val emailSent: Boolean
) {
    companion object {
        fun from(raw: KeyPeoplePendingRaw): KeyPeoplePending =
            KeyPeoplePending(
                uuid = raw.uuid,
                entityType = raw.entityType,
                name = if (raw.name.isNullOrBlank()) raw.fullName else raw.name,
                role = raw.role,
                position = raw.position,
                nationality = raw.nationality,
                ownershipPercent = raw.ownershipPercent,
                status = raw.status,
                subFlow = raw.subFlow,
                verificationLink = raw.verificationLink,
                emailSent = raw.emailSent
            )
    }
}
