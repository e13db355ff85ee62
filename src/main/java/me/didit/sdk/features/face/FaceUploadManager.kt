/*
 * Uploads a face liveness capture and publishes the result as a FaceUploadState flow, moving from
 * Idle to Uploading to Processing to Success or Error. uploadFace compresses the bitmap, needs a
 * session token, and builds a multipart form with flags, the JPEG, any existing video segment
 * files and device fingerprint data. It posts the form synchronously on the IO dispatcher. A valid
 * response updates the shared session step data before Success is emitted. Failures pick a message
 * from server feedback codes, the response detail or a generic string, and may refresh the current
 * step to decide whether retry stays on the face screen. lastUploadParams lets retry() replay the
 * last call until reset() clears it.
 */
package me.didit.sdk.features.face

import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.core.network.ApiClient
import me.didit.sdk.core.network.ApiConfig
import me.didit.sdk.core.network.DeviceFingerprintTransport
import me.didit.sdk.core.network.EventService
import me.didit.sdk.core.network.StepRecovery
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.document.camera.ImageProcessor
import me.didit.sdk.features.face.models.FaceUploadState
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody


/**
 * Maps face feedback identifiers to `R.string.*` resource IDs.
 */
internal val FACE_FEEDBACK_STRINGS: Map<String, Int> = mapOf(
    "LOW_FACE_LUMINANCE" to R.string.resubmit_reason_low_face_luminance,
    "HIGH_FACE_LUMINANCE" to R.string.resubmit_reason_high_face_luminance,
    "LOW_FACE_QUALITY" to R.string.resubmit_reason_low_face_quality,
    "HIGH_FACE_OCCLUSION" to R.string.resubmit_reason_high_face_occlusion,
    "NO_FACE_DETECTED" to R.string.resubmit_reason_no_face_detected,
    "LOW_LIVENESS_SCORE" to R.string.resubmit_reason_low_liveness_score,
    "MULTIPLE_FACES_DETECTED" to R.string.resubmit_reason_multiple_faces_detected,
    "AGE_NOT_DETECTED" to R.string.resubmit_reason_age_not_detected,
    "LOW_FACE_MATCH_SIMILARITY" to R.string.resubmit_reason_low_face_match_similarity,
)
/**
 * Manages face liveness image uploads.
 * Compresses the image to JPEG and POSTs it to /v1/face/analyze/.
 */
internal class FaceUploadManager(private val context: Context) {

    // Only this class writes the state; observers read it through the read-only state below.
    private val _state = MutableStateFlow<FaceUploadState>(FaceUploadState.Idle)
    val state: StateFlow<FaceUploadState> = _state.asStateFlow()

    // Connecting times out after 30 s, and reading or writing after 120 s each. A timeout throws
    // into the catch block of uploadFace and is classified there like any other exception.
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()
    private val gson = Gson()

    // This is null until the first uploadFace and again after reset(); while it is null, retry()
    // does nothing.
    private var lastUploadParams: UploadParams? = null

    private data class UploadParams(
        val image: Bitmap,
        val videoSegmentPaths: List<String>,
        val isAuto: Boolean
    )

    // MARK: - Public API

    suspend fun uploadFace(
        image: Bitmap,
        videoSegmentPaths: List<String> = emptyList(),
        isAuto: Boolean = false
    ) {
        /**
         * These are stored before any work, so every failure path, including compression failure
         * or a missing token, can be replayed with the same bitmap and paths.
         */
        lastUploadParams = UploadParams(image, videoSegmentPaths, isAuto)

        /**
         * The file reads and the blocking execute() call run here instead of on the caller's
         * dispatcher.
         */
        withContext(Dispatchers.IO) {
            try {
                _state.value = FaceUploadState.Uploading

                // The compressor returns null on failure, and that ends the upload with the
                // generic error.
                val imageData = ImageProcessor.compress(image, 300)
                if (imageData == null) {
                    if (SdkLogger.isEnabled) {
                        Log.e("DiditSDK", "[FaceUploadManager] Failed to compress face image")
                    }
                    setErrorState(context.getString(R.string.face_upload_error))
                    return@withContext
                }

                val sessionToken = ApiClient.getSessionToken()
                if (sessionToken == null) {
                    if (SdkLogger.isEnabled) {
                        Log.e("DiditSDK", "[FaceUploadManager] No session token")
                    }
                    setErrorState(context.getString(R.string.upload_error_no_session))
                    return@withContext
                }

                // Processing marks that the local checks have passed and the request is being
                // built and sent.
                _state.value = FaceUploadState.Processing

                val multipartBuilder = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)

                multipartBuilder.addFormDataPart(
                    "is_photo_auto_captured",
                    if (isAuto) "true" else "false"
                )
                multipartBuilder.addFormDataPart(
                    "locale",
                    DiditSdk.getLanguageCode()
                )

                multipartBuilder.addFormDataPart(
                    "image",
                    "passive-liveness.jpg",
                    imageData.toRequestBody("image/jpeg".toMediaType())
                )

                // Part names use the list index, so skipped files leave gaps. For example, paths
                // [a, missing, c] produce video_0 and video_2. Each file is read fully into memory
                // when the request is built, and a retry reads the files again.
                videoSegmentPaths.forEachIndexed { index, path ->
                    val file = java.io.File(path)
                    if (file.exists()) {
                        multipartBuilder.addFormDataPart(
                            "video_$index",
                            "${index}_face.mp4",
                            file.readBytes().toRequestBody("video/mp4".toMediaType())
                        )
                    }
                }

                // This must happen before multipartBuilder.build() below, because parts added to
                // the builder afterwards would not be in the posted body.
                DeviceFingerprintTransport.addMultipartPayload(multipartBuilder, context)

                val url = ApiConfig.url("/v1/face/analyze/")
                val requestBuilder = Request.Builder()
                    .url(url)
                    .post(multipartBuilder.build())
                    .addHeader("Session-Token", sessionToken)

                val request = DeviceFingerprintTransport.addHeaders(requestBuilder, context).build()

                if (SdkLogger.isEnabled) {
                    Log.d("DiditSDK", "[FaceUploadManager] Uploading face to $url")
                }

                // A network failure throws here and is handled by the catch block, not by
                // handleErrorResponse.
                val response = okHttpClient.newCall(request).execute()

                // The body is read once, before the status check, so the error path can parse
                // feedback codes from the same text.
                val responseBody = response.body?.string()
                if (!response.isSuccessful) {
                    handleErrorResponse(response.code, responseBody)
                    return@withContext
                }
                // A success status with no body is treated as a failed upload.
                if (responseBody == null) {
                    if (SdkLogger.isEnabled) {
                        Log.e("DiditSDK", "[FaceUploadManager] Empty response body")
                    }
                    setErrorState(context.getString(R.string.face_upload_error))
                    return@withContext
                }

                // Malformed JSON throws here and ends in the catch block.
                val nextStepResponse = gson.fromJson(responseBody, NextStepResponse::class.java)
                if (!nextStepResponse.valid) {
                    if (SdkLogger.isEnabled) {
                        Log.e("DiditSDK", "[FaceUploadManager] Response invalid")
                    }
                    setErrorState(context.getString(R.string.face_upload_error))
                    return@withContext
                }

                // The session data is updated before Success is published, so observers of Success
                // already see the new step data.
                updateSessionFromResponse(nextStepResponse)

                val nextStepEnum = nextStepResponse.nextStepEnum
                if (SdkLogger.isEnabled) {
                    Log.i("DiditSDK", "[FaceUploadManager] Upload successful, next step: $nextStepEnum")
                }

                _state.value = FaceUploadState.Success(nextStepResponse)

            } catch (e: Exception) {
                if (SdkLogger.isEnabled) {
                    Log.e("DiditSDK", "[FaceUploadManager] Upload failed: ${e.message}")
                }
                EventService.attemptFailed(
                    SessionEventStep.FACE_PASSIVE_LIVENESS,
                    SessionEventComponent.FACE_CAMERA,
                    e.message ?: "Unknown error"
                )
                // Only a connection failure skips the step refresh: it always allows retry on the
                // face screen with the connection message. Every other exception goes through
                // setErrorState.
                if (StepRecovery.classify(e) == StepRecovery.PostFailureOutcome.CONNECTION_FAILED) {
                    _state.value = FaceUploadState.Error(
                        context.getString(R.string.upload_error_connection_failed),
                        canRetry = true,
                        nextStep = null
                    )
                } else {
                    setErrorState(context.getString(R.string.face_upload_error))
                }
            }
        }
    }

    suspend fun retry() {
        // This replays the stored arguments. It does nothing if no upload has started or reset()
        // was called.
        val params = lastUploadParams ?: return
        uploadFace(params.image, params.videoSegmentPaths, params.isAuto)
    }

    fun reset() {
        _state.value = FaceUploadState.Idle
        // Clearing the parameters releases the stored bitmap, and a later retry() becomes a no-op.
        lastUploadParams = null
    }

    /** True whenever the upload state is not idle. */
    fun isShowingStatusSheet(): Boolean =
        _state.value != FaceUploadState.Idle

    // MARK: - Session Update

    private fun updateSessionFromResponse(response: NextStepResponse) {
        // Without existing step data there is nothing to merge the response into, so the response
        // is dropped.
        val currentData = DiditSdk.getSessionStepData() ?: return
        DiditSdk.updateSessionStepData(response.applyTo(currentData))
    }

    // MARK: - Helpers

    /**
     * Refreshes the current step and shows the error.
     * Retry stays on the face screen unless the session moved on to a non-face step.
     */
    private suspend fun setErrorState(message: String) {
        val freshResponse = StepRecovery.refreshCurrentStepUntilSuccess("face_upload_error")
        // A null response or null current step counts as still being on face. For example, if the
        // refresh reports a non-face step, retry is false and nextStep carries that step for
        // navigation.
        val canRetryInFace = freshResponse?.currentStep?.isFaceStep ?: true
        _state.value = FaceUploadState.Error(
            message,
            canRetry = canRetryInFace,
            nextStep = if (canRetryInFace) null else freshResponse?.currentStep
        )
    }

    private suspend fun handleErrorResponse(statusCode: Int, responseBody: String?) {
        if (SdkLogger.isEnabled) {
            Log.e("DiditSDK", "[FaceUploadManager] Upload failed with status: $statusCode")
        }

        // Message priority runs from the mapped first feedback code, to the server detail, to the
        // generic string. For example, {"feedback_codes":["NO_FACE_DETECTED"]} gives the localized
        // no-face text. {"detail":"Bad image"} shows "Bad image" as is. Unknown codes fall through
        // to detail.
        val userMessage = if (responseBody != null) {
            try {
                // A non-object body, a non-array feedback_codes, or a JSON null detail throws
                // inside this try and falls back to the generic message.
                val json = com.google.gson.JsonParser.parseString(responseBody).asJsonObject
                val feedbackCodes = json.getAsJsonArray("feedback_codes")
                val firstCode = feedbackCodes?.firstOrNull()?.asString
                val detail = json.get("detail")?.asString

                val feedbackRes = if (firstCode != null) FACE_FEEDBACK_STRINGS[firstCode] else null
                when {
                    feedbackRes != null -> context.getString(feedbackRes)
                    detail != null -> detail
                    else -> context.getString(R.string.face_upload_error)
                }
            } catch (_: Exception) {
                context.getString(R.string.face_upload_error)
            }
        } else {
            context.getString(R.string.face_upload_error)
        }

        // For example, a 503 refreshes the current step and may send the user to another step,
        // while a 400 or 422 always allows retry on the face screen.
        if (statusCode >= 500) {
            setErrorState(userMessage)
        } else {
            // Below 500: keep the error on the face screen so the user can try again.
            _state.value = FaceUploadState.Error(userMessage, canRetry = true, nextStep = null)
        }

        // This is reported after the state is set, with the status and the chosen message, for
        // example "HTTP 422: <message>".
        EventService.attemptFailed(
            SessionEventStep.FACE_PASSIVE_LIVENESS,
            SessionEventComponent.FACE_CAMERA,
            "HTTP $statusCode: $userMessage"
        )
    }

}
