package me.didit.sdk.models.kyb

/**
 * A prefilled company or person for the KYB flow.
 */
data class KybPrefilledParty(
    val source: String,
    val entityType: String,
    val fullName: String,
    val firstName: String?,
    val lastName: String?,
    val email: String?,
    val companyName: String?,
    val registrationNumber: String?,
    /** Empty when the raw payload carried no roles. */
    val roles: List<String>,
    val role: String?,
    val position: String?,
    val ownershipMinShares: String?,
    val ownershipMaxShares: String?,
    val nationality: String?,
) {
    /**
     * from() copies every field unchanged except roles, where a null from the payload becomes an
     * empty list, so callers never null-check roles. The other optional fields stay null when
     * absent, and no value is trimmed or validated here.
     */
    companion object {
        /** Map a raw API payload into the public, ``roles``-defaulted shape. */
        fun from(raw: KybPrefilledPartyRaw): KybPrefilledParty = KybPrefilledParty(
            source = raw.source,
            entityType = raw.entityType,
            fullName = raw.fullName,
            firstName = raw.firstName,
            lastName = raw.lastName,
            email = raw.email,
            companyName = raw.companyName,
            registrationNumber = raw.registrationNumber,
            roles = raw.roles ?: emptyList(),
            role = raw.role,
            position = raw.position,
            ownershipMinShares = raw.ownershipMinShares,
            ownershipMaxShares = raw.ownershipMaxShares,
            nationality = raw.nationality,
        )
    }
}
