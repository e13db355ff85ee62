/*
 * Models the states of a document upload, from idle through uploading and processing to a finished
 * or failed result; three derived flags group them as loading, complete or error.
 */
package me.didit.sdk.features.document.upload

import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.SessionCurrentStep

sealed class UploadStatusState {
    data object Idle : UploadStatusState()

    data object Uploading : UploadStatusState()

    data object Processing : UploadStatusState()

    /**
     * The next step is read from the wrapped response on each access.
     */
    data class Success(val response: NextStepResponse) : UploadStatusState() {
        val nextStep: SessionCurrentStep
            get() = response.nextStepEnum
    }

    data object NeedBack : UploadStatusState()

    /**
     * Errors count as retryable unless the caller says otherwise.
     */
    data class Error(val message: String, val isRetryable: Boolean = true) : UploadStatusState()

    data class DocumentNotAllowedError(val message: String, val documentType: String, val countryCode: String) :
        UploadStatusState()

    data class Advanced(val nextStep: SessionCurrentStep) : UploadStatusState()

    /**
     * Idle belongs to none of the three groups.
     */
    val isLoading: Boolean
        get() = this is Uploading || this is Processing

    val isComplete: Boolean
        get() = this is Success || this is NeedBack || this is Advanced

    val isError: Boolean
        get() = this is Error || this is DocumentNotAllowedError
}
