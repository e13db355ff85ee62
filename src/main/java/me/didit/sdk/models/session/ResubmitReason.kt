/*
 * Immutable feature-and-reason pair, built from the Gson-parsed raw form by copying both strings
 * unchanged.
 */
package me.didit.sdk.models.session

data class ResubmitReason(
    val feature: String,
    val reason: String,
) {
    companion object {
        fun from(raw: ResubmitReasonRaw): ResubmitReason =
            ResubmitReason(feature = raw.feature, reason = raw.reason)
    }
}
