package me.didit.sdk.features.idmethods

import me.didit.sdk.models.NextStepResponse

/**
 * Result of an ID lookup.
 */
internal data class IdLookupResult(
    val verificationId: String?,
    /** Decision outcome of the lookup. */
    val outcome: LookupOutcome,
    /** Action to take after the lookup. */
    val nextAction: LookupNextAction,
    /** Number of lookup attempts used, if known. */
    val attemptsUsed: Int?,
    /** Maximum number of lookup attempts, if known. */
    val maxAttempts: Int?,
    /** Name of the next step, when the lookup continues the flow. */
    val nextStepName: String?,
    /** Full next-step descriptor, when the lookup continues the flow. */
    val nextStep: NextStepResponse?,
)
