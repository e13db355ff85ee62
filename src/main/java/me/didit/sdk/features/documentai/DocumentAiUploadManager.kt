/*
 * Sends one document as a multipart POST carrying the session token, document key, locale and
 * device fingerprint data, then turns the reply into observable state. A valid reply records
 * accepted keys and, if the step changed, updates cached session data and calls onComplete. A
 * rejection sets a localized retry message. Error responses, empty bodies, invalid replies without
 * a rejection, and exceptions other than connection failures poll the current step instead.
 */
package me.didit.sdk.features.documentai

import android.content.Context
import android.util.Log

import com.google.gson.Gson

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.core.network.ApiClient
import me.didit.sdk.core.network.ApiConfig
import me.didit.sdk.core.network.DeviceFingerprintTransport
import me.didit.sdk.core.network.StepRecovery
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.DocumentAiRejection
import me.didit.sdk.models.session.SessionCurrentStep

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Handles uploading a Document AI file directly to /v3/document-ai/documents/
 * and updates the workflow cursor from the response.
 */
class DocumentAiUploadManager(private val context: Context) {

    /**
     * True from the start of uploadDocument until a response or exception arrives, so any recovery
     * polling runs with it false.
     */
    private val _isUploading = MutableStateFlow(false)
    val isUploading: StateFlow<Boolean> = _isUploading.asStateFlow()

    /**
     * A key list from the server replaces the whole set, while a valid reply without a list adds
     * only the key just sent.
     */
    private val _completedKeys = MutableStateFlow<Set<String>>(emptySet())
    val completedKeys: StateFlow<Set<String>> = _completedKeys.asStateFlow()

    private val _rejectionMessage = MutableStateFlow<String?>(null)
    val rejectionMessage: StateFlow<String?> = _rejectionMessage.asStateFlow()

    /**
     * Called with the next step when the session leaves DOCUMENT_AI, from the reply or from
     * recovery polling; it runs on the IO dispatcher.
     */
    var onComplete: ((SessionCurrentStep) -> Unit)? = null

    /**
     * Read and write may each take up to 120 seconds, so one upload can block for minutes before
     * failing.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()

    private val gson = Gson()

    suspend fun uploadDocument(
        documentKey: String,
        data: ByteArray,
        mimeType: String,
    ) = withContext(Dispatchers.IO) {
        // Set before the token check, so the early return below must clear it again.
        _isUploading.value = true

        val token = ApiClient.getSessionToken()
        if (token == null) {
            if (SdkLogger.isEnabled) Log.e("DiditSDK", "[DocumentAiUploadManager] No session token available")
            _isUploading.value = false
            _rejectionMessage.value = context.getString(R.string.upload_error_no_session)
            return@withContext
        }

        try {
            val extension = fileExtension(mimeType)
            val filename = "document.$extension"

            val multipartBuilder = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("document_key", documentKey)
                .addFormDataPart("locale", DiditSdk.getLanguageCode())
                .addFormDataPart(
                    "document",
                    filename,
                    data.toRequestBody(mimeType.toMediaType()),
                )
            DeviceFingerprintTransport.addMultipartPayload(multipartBuilder, context)
            val multipart = multipartBuilder.build()

            val url = ApiConfig.url("/v3/document-ai/documents/")
            val requestBuilder = Request.Builder()
                .url(url)
                .post(multipart)
                .addHeader("Session-Token", token)
            val request = DeviceFingerprintTransport.addHeaders(requestBuilder, context).build()

            if (SdkLogger.isEnabled) Log.d("DiditSDK", "[DocumentAiUploadManager] Uploading document to $url")

            // execute blocks this IO thread; the body is read once into a string.
            val response = okHttpClient.newCall(request).execute()
            val responseBody = response.body?.string()

            // Cleared before parsing, so progress stops even if parsing throws or recovery polling
            // follows.
            _isUploading.value = false

            if (!response.isSuccessful || responseBody == null) {
                recoverAfterAmbiguousFailure()
                return@withContext
            }

            // Malformed JSON makes Gson throw, which the catch below classifies.
            val result = gson.fromJson(responseBody, NextStepResponse::class.java)
            val uploadedKeys = result.uploadedDocumentKeys
            if (uploadedKeys != null) {
                _completedKeys.value = uploadedKeys.toSet()
            }

            if (result.valid) {
                if (result.uploadedDocumentKeys == null) {
                    // Example: with {"a"} stored and "b" sent to a valid reply lacking a key list,
                    // the set becomes {"a","b"}.
                    _completedKeys.value = _completedKeys.value + documentKey
                }
                _rejectionMessage.value = null

                val nextStep = result.nextStepEnum
                // Staying on DOCUMENT_AI means more documents are expected, so cached session data
                // and onComplete are left alone.
                if (nextStep != SessionCurrentStep.DOCUMENT_AI) {
                    updateSessionFromResponse(result)
                    onComplete?.invoke(nextStep)
                }
            } else {
                val rejection = result.rejection
                if (rejection != null) {
                    _rejectionMessage.value = buildRejectionMessage(rejection)
                } else {
                    recoverAfterAmbiguousFailure()
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so cancellation is not turned into polling or an error message.
            throw e
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) Log.e("DiditSDK", "[DocumentAiUploadManager] Upload failed: ${e.message}")
            _isUploading.value = false
            // Only a connection failure is reported directly; other failures may have reached the
            // server, so the current step is fetched.
            when (StepRecovery.classify(e)) {
                StepRecovery.PostFailureOutcome.CONNECTION_FAILED ->
                    _rejectionMessage.value = context.getString(R.string.upload_error_connection_failed)
                else -> recoverAfterAmbiguousFailure()
            }
        }
    }

    fun clearRejection() {
        _rejectionMessage.value = null
    }

    fun reset() {
        _isUploading.value = false
        _completedKeys.value = emptySet()
        _rejectionMessage.value = null
    }

    /**
     * Polls the current step: null gives a timeout message, DOCUMENT_AI gives a generic upload
     * error, and any other step goes to onComplete.
     */
    private suspend fun recoverAfterAmbiguousFailure() {
        _rejectionMessage.value = null
        val stepData = StepRecovery.refreshCurrentStepUntilSuccess("document_ai_upload")
        if (stepData == null) {
            _rejectionMessage.value = context.getString(R.string.upload_error_processing_timeout)
            return
        }
        val nextStep = stepData.currentStep
        if (nextStep == SessionCurrentStep.DOCUMENT_AI) {
            _rejectionMessage.value = context.getString(R.string.document_ai_upload_error)
        } else {
            onComplete?.invoke(nextStep)
        }
    }

    private fun buildRejectionMessage(rejection: DocumentAiRejection): String {
        // Only the first reason picks the text; an empty list or unknown code gets the generic
        // message.
        val reasonMessage = when (rejection.reasons.firstOrNull()) {
            "DOCUMENT_AI_UNSUPPORTED_FILE" -> context.getString(R.string.document_ai_retry_unsupported_file)
            "DOCUMENT_AI_UNREADABLE_DOCUMENT" -> context.getString(R.string.document_ai_retry_unreadable)
            "DOCUMENT_AI_MISSING_REQUIRED_FIELDS" ->
                context.getString(R.string.document_ai_retry_missing_fields, rejection.missingFields.joinToString(", "))
            else -> context.getString(R.string.document_ai_retry_generic)
        }

        // Example: retriesLeft 1 appends the singular string, 3 the plural, and 0 or less shows
        // the reason alone.
        return if (rejection.retriesLeft > 0) {
            "$reasonMessage ${if (rejection.retriesLeft == 1) context.getString(R.string.document_ai_retry_attempt_left, rejection.retriesLeft) else context.getString(R.string.document_ai_retry_attempts_left, rejection.retriesLeft)}"
        } else {
            reasonMessage
        }
    }

    /**
     * Unknown MIME types still get a .jpg filename, while the part keeps the caller's MIME type.
     */
    private fun fileExtension(mimeType: String): String = when (mimeType) {
        "application/pdf" -> "pdf"
        "image/png" -> "png"
        "image/webp" -> "webp"
        "image/tiff" -> "tiff"
        else -> "jpg"
    }

    private fun updateSessionFromResponse(response: NextStepResponse) {
        // Does nothing when no step data is cached; otherwise the reply is merged into it through
        // applyTo.
        val current = DiditSdk.getSessionStepData() ?: return
        DiditSdk.updateSessionStepData(response.applyTo(current))
    }
}
