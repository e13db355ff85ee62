package me.didit.sdk.features.idmethods

import me.didit.sdk.models.NextStepResponse

/**
 * Result of an ID lookup submission.
 */
internal sealed class IdLookupResponse {

    /** Lookup processed. Inspect [result]. */
    data class Attempt(val result: IdLookupResult) : IdLookupResponse()

    /**
     * Only the verification id is known; no concrete lookup outcome yet.
     */
    data class Pending(val verificationId: String) : IdLookupResponse()

    /**
     * The submit advanced the session to the next workflow step.
     */
    data class StepAdvanced(val response: NextStepResponse) : IdLookupResponse()
}
