/*
 * Maps each verification session status string to a constant and derives the result screen's
 * title, description and color from it. Each constant's first value is its wire string, which also
 * matches its Gson serialized name. Its second value is the label shown to the user. The state
 * checks test membership in companion sets, and fromJsonValue parses incoming strings into
 * constants.
 */
package me.didit.sdk.models

import com.google.gson.annotations.SerializedName
import me.didit.sdk.ui.theme.DiditColors

/**
 * Verification session status.
 */
enum class SessionStatus(val jsonValue: String, val displayText: String) {
    @SerializedName("Not Started") NOT_STARTED("Not Started", "Not Started"),
    @SerializedName("In Progress") IN_PROGRESS("In Progress", "In Progress"),
    @SerializedName("Approved") APPROVED("Approved", "Approved"),
    @SerializedName("Declined") DECLINED("Declined", "Declined"),
    /**
     * The label differs from the wire string here, as it does for KYC_EXPIRED.
     */
    @SerializedName("In Review") IN_REVIEW("In Review", "Pending Review"),
    @SerializedName("Pre-Review") PRE_REVIEW("Pre-Review", "Pre-Review"),
    @SerializedName("Expired") EXPIRED("Expired", "Expired"),
    @SerializedName("Abandoned") ABANDONED("Abandoned", "Abandoned"),
    @SerializedName("Kyc Expired") KYC_EXPIRED("Kyc Expired", "Expired"),
    @SerializedName("Resubmitted") RESUBMITTED("Resubmitted", "Resubmitted"),
    @SerializedName("Awaiting User") AWAITING_USER("Awaiting User", "Awaiting User");

    val isFinal: Boolean get() = this in FINAL_STATES

    /**
     * IN_REVIEW is in neither this set nor FINAL_STATES, so it is neither final nor continuable.
     */
    val canContinue: Boolean get() = this in CONTINUABLE_STATES

    val isExpired: Boolean get() = this in EXPIRED_STATES

    /**
     * The else branch covers NOT_STARTED, IN_PROGRESS, IN_REVIEW, PRE_REVIEW, RESUBMITTED and
     * AWAITING_USER.
     */
    val resultTitle: String get() = when (this) {
        APPROVED -> "You've been verified!"
        DECLINED -> "Your submission has been declined"
        EXPIRED, ABANDONED, KYC_EXPIRED -> "Session expired"
        else -> "Your submission is under review"
    }

    val resultDescription: String get() = when (this) {
        APPROVED -> "That's all, no further action needed"
        DECLINED -> "We couldn't verify your information this time. Please return to the application to start the process again."
        EXPIRED, ABANDONED, KYC_EXPIRED -> "Your verification has expired since it was started more than 7 days ago. Need help? Contact your application's support team."
        else -> "Your verification must be reviewed. You will receive a notification with the result."
    }

    /**
     * This when has no else branch, so a new constant will not compile until it is given a color
     * here.
     */
    val resultColor get() = when (this) {
        APPROVED -> DiditColors.success
        DECLINED, EXPIRED, ABANDONED, KYC_EXPIRED -> DiditColors.error
        IN_REVIEW, PRE_REVIEW -> DiditColors.warning
        NOT_STARTED, IN_PROGRESS, RESUBMITTED, AWAITING_USER -> DiditColors.secondary
    }

    companion object {
        /**
         * Matching is exact and case-sensitive, so "Approved" returns APPROVED and "approved"
         * returns null.
         */
        fun fromJsonValue(value: String): SessionStatus? {
            // "KYC Expired" is accepted as an alternate spelling of "Kyc Expired"
            return entries.firstOrNull { it.jsonValue == value }
                ?: if (value == "KYC Expired") KYC_EXPIRED else null
        }

        /**
         * Returns the default for any string the single-argument overload cannot match.
         */
        fun fromJsonValue(value: String, default: SessionStatus): SessionStatus {
            return fromJsonValue(value) ?: default
        }

        private val FINAL_STATES = setOf(APPROVED, DECLINED, EXPIRED, ABANDONED, KYC_EXPIRED)
        private val CONTINUABLE_STATES = setOf(NOT_STARTED, IN_PROGRESS, PRE_REVIEW, RESUBMITTED, AWAITING_USER)
        /**
         * Every state in this set is also in FINAL_STATES, so isExpired implies isFinal.
         */
        private val EXPIRED_STATES = setOf(EXPIRED, KYC_EXPIRED, ABANDONED)
    }
}
