package me.didit.sdk

/**
 * Represents the possible status values for a verification session.
 */
enum class VerificationStatus(val rawValue: String) {
    /**
     * The verification has been approved.
     */
    APPROVED("Approved"),

    /**
     * The verification is still pending.
     */
    PENDING("Pending"),

    /**
     * The verification has been declined.
     */
    DECLINED("Declined");

    val isApproved: Boolean get() = this == APPROVED
    val isPending: Boolean get() = this == PENDING
    val isDeclined: Boolean get() = this == DECLINED

    companion object {
        /**
         * Creates a VerificationStatus from its raw string value (case-insensitive),
         * falling back to PENDING for unknown values.
         */
        fun fromRawValue(value: String): VerificationStatus {
            // Matching ignores case, so "approved" and "APPROVED" both give APPROVED; an empty or
            // unrecognized string yields PENDING instead of throwing.
            return VerificationStatus.entries.find { it.rawValue.equals(value, ignoreCase = true) }
                ?: PENDING
        }
    }
}
