/*
 * Tracks a face upload from Idle through Uploading and Processing to Success or Error. Both
 * outcomes can carry the next session step.
 */
package me.didit.sdk.features.face.models

import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.SessionCurrentStep

sealed class FaceUploadState {
    data object Idle : FaceUploadState()
    data object Uploading : FaceUploadState()
    data object Processing : FaceUploadState()
    data class Success(val response: NextStepResponse) : FaceUploadState() {
        val nextStep: SessionCurrentStep get() = response.nextStepEnum
    }
    data class Error(
        val message: String,
        val canRetry: Boolean,
        val nextStep: SessionCurrentStep? = null
    ) : FaceUploadState()

    /**
     * True for both in-flight states.
     */
    val isLoading: Boolean get() = this is Uploading || this is Processing
}
