/*
 * Uploads a proof-of-address file as a multipart POST to the POA OCR endpoint and reports the
 * outcome through state flows that callers observe. uploadDocument stores its inputs and calls
 * performUpload, which runs on the IO dispatcher and moves uploadStatus from Uploading to
 * Processing and then to Success, Advanced, Error or Idle. Non-2xx responses below 500 go to
 * handleErrorResponse. For a PDF, that method may raise needsPassword instead of reporting an
 * error, and retryWithPassword then resends the stored bytes with a new password. Exceptions,
 * empty or invalid 2xx bodies and 5xx responses are settled by re-reading the session's current
 * step, because the server may already have accepted the file.
 */
package me.didit.sdk.features.poa

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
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
import me.didit.sdk.core.utils.ErrorMapping
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.document.upload.UploadStatusState
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep
import me.didit.sdk.models.session.POADocumentType
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.models.session.SessionStepData
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Centralized upload manager for POA (Proof of Address) documents
 * Uses the /v2/poa/ocr/ endpoint for document upload
 */
class PoaUploadManager(private val context: Context) {

    /**
     * Set to Uploading at the start of performUpload, then replaced by Processing and a final
     * outcome. A password prompt sets it back to Idle rather than Error.
     */
    private val _uploadStatus = MutableStateFlow<UploadStatusState>(UploadStatusState.Idle)
    val uploadStatus: StateFlow<UploadStatusState> = _uploadStatus.asStateFlow()

    /**
     * Set true only by handleErrorResponse, for a PDF whose error text matches
     * passwordErrorPatterns. retryWithPassword, reset and resetPasswordState clear it.
     */
    private val _needsPassword = MutableStateFlow(false)
    val needsPassword: StateFlow<Boolean> = _needsPassword.asStateFlow()

    /**
     * Written in the same place as needsPassword. It is true when the rejected request already
     * carried a password, and false when the prompt comes from a first attempt without one.
     */
    private val _isIncorrectPassword = MutableStateFlow(false)
    val isIncorrectPassword: StateFlow<Boolean> = _isIncorrectPassword.asStateFlow()

    /**
     * Holds the bytes, MIME type and password from the last uploadDocument call. retryWithPassword
     * reuses the bytes and type but never overwrites this value. Only reset clears it.
     */
    private var lastUploadParams: UploadParams? = null
    /**
     * Read only by getConfiguredAgeMonths. Both this and selectedCountryCode must be non-null for
     * the expiry message to fall back to the configured age.
     */
    var selectedDocumentType: POADocumentType? = null
    var selectedCountryCode: String? = null

    /**
     * Compared in lowercase against the server's error text. Any single substring match on a PDF
     * upload counts as a password error.
     */
    private val passwordErrorPatterns = listOf(
        "encrypted", "password", "pdf_password_required", "decrypted"
    )

    /**
     * Read and write timeouts of 120 seconds leave room for a large file body and a slow response
     * within one blocking call. Connection setup is capped at 30 seconds.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()

    private val gson = Gson()

    /**
     * Upload a document
     *
     * @param data File data as ByteArray
     * @param mimeType MIME type of the file
     * @param password Optional password for encrypted PDFs
     */
    suspend fun uploadDocument(data: ByteArray, mimeType: String, password: String? = null) {
        // Store params for retry
        lastUploadParams = UploadParams(data, mimeType, password)
        // Params are stored before the request, so a password prompt raised by this attempt can be
        // answered with retryWithPassword.
        performUpload(data, mimeType, password)
    }

    /**
     * Retry with password
     */
    suspend fun retryWithPassword(password: String?) {
        val params = lastUploadParams
        // With no earlier uploadDocument call, or after reset, there is nothing to resend, so the
        // status drops to Idle instead of keeping a stale value.
        if (params == null) {
            _uploadStatus.value = UploadStatusState.Idle
            return
        }

        // The prompt flags are cleared before resending. If the server rejects the new password
        // too, handleErrorResponse sets needsPassword again and sets isIncorrectPassword to
        // whether this password was non-null.
        _needsPassword.value = false
        _isIncorrectPassword.value = false

        // The stored password is ignored. Later retries still start from the original bytes, each
        // with the password it is given.
        performUpload(params.data, params.mimeType, password)
    }

    /**
     * Drops the stored upload, so a later retryWithPassword only sets Idle. selectedDocumentType
     * and selectedCountryCode are left untouched.
     */
    fun reset() {
        _uploadStatus.value = UploadStatusState.Idle
        lastUploadParams = null
        _needsPassword.value = false
        _isIncorrectPassword.value = false
    }

    /**
     * Reset only the password-prompt state (needsPassword / isIncorrectPassword).
     * Unlike [reset], preserves lastUploadParams.
     */
    fun resetPasswordState() {
        _needsPassword.value = false
        _isIncorrectPassword.value = false
    }

    /**
     * Perform the actual upload via HTTP
     */
    private suspend fun performUpload(data: ByteArray, mimeType: String, password: String?) {
        // The blocking OkHttp execute and body read run on the IO dispatcher. MutableStateFlow
        // values may be written from that thread.
        withContext(Dispatchers.IO) {
        _uploadStatus.value = UploadStatusState.Uploading

        val sessionToken = ApiClient.getSessionToken()
        // A missing token fails before the Processing state, before any event is sent and before
        // any request is made.
        if (sessionToken == null) {
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[PoaUploadManager] No session token available")
            }
            _uploadStatus.value = UploadStatusState.Error(context.getString(R.string.upload_error_no_session))
            return@withContext
        }

        try {
            // Signal that processing has started
            _uploadStatus.value = UploadStatusState.Processing

            // Track uploaded event with document hash (raw data omitted for PDFs)
            val documentHash = EventService.sha256Hash(data)
            // For PDFs only the hash is reported to the event service. Other types also send their
            // raw bytes.
            val documentData = if (mimeType == "application/pdf") null else data
            EventService.poaUploaded(
                fileData = documentData,
                fileHash = documentHash,
                fileType = mimeType
            )

            // Determine file extension based on MIME type
            val fileName = when (mimeType) {
                "application/pdf" -> "document.pdf"
                "image/png" -> "document.png"
                "image/webp" -> "document.webp"
                "image/tiff" -> "document.tiff"
                else -> "document.jpg"
            }

            // Build multipart request
            // Form fields: document_mimetype, locale, document_password (optional for PDFs), document (file)
            val requestBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(
                    "document_mimetype",
                    mimeType
                )
                .addFormDataPart("locale", DiditSdk.getLanguageCode())

            // A null password leaves the document_password field out of the form entirely.
            if (password != null) {
                requestBody.addFormDataPart("document_password", password)
            }

            // The file part uses the name chosen above. An unlisted type such as image/heic is
            // named document.jpg but keeps its own content type.
            requestBody.addFormDataPart(
                "document",
                fileName,
                data.toRequestBody(mimeType.toMediaType())
            )

            // Attach device fingerprint
            DeviceFingerprintTransport.addMultipartPayload(requestBody, context)

            val url = ApiConfig.url("/v2/poa/ocr/")
            val requestBuilder = Request.Builder()
                .url(url)
                .post(requestBody.build())
                .addHeader("Session-Token", sessionToken)

            // Fingerprint headers are added to the builder here, while the multipart body already
            // carries the fingerprint payload added earlier.
            val request = DeviceFingerprintTransport.addHeaders(requestBuilder, context).build()

            if (SdkLogger.isEnabled) {
                Log.d("DiditSDK", "[PoaUploadManager] Uploading POA document to $url")
            }

            // Execute request
            val response = okHttpClient.newCall(request).execute()
            // The body is read once as a string and reused for both success parsing and error
            // parsing.
            val responseBody = response.body?.string()

            if (response.isSuccessful) {
                // A 2xx with no body may still mean the file was accepted. Recovery therefore asks
                // for the session's current step instead of reporting a plain failure.
                if (responseBody == null) {
                    if (SdkLogger.isEnabled) {
                        Log.e("DiditSDK", "[PoaUploadManager] Empty response body")
                    }
                    recoverAfterAmbiguousFailure(
                        reason = "poa_upload_empty_response",
                        errorMessage = context.getString(R.string.upload_error_invalid_response)
                    )
                    return@withContext
                }

                // Parse NextStepResponse
                val nextStepResponse = gson.fromJson(responseBody, NextStepResponse::class.java)

                // A parsed response with valid false is handled the same way: the session step
                // decides between Error and Advanced.
                if (!nextStepResponse.valid) {
                    if (SdkLogger.isEnabled) {
                        Log.e("DiditSDK", "[PoaUploadManager] Response invalid")
                    }
                    recoverAfterAmbiguousFailure(
                        reason = "poa_upload_invalid_response",
                        errorMessage = context.getString(R.string.upload_error_validation_failed)
                    )
                    return@withContext
                }

                // Update session state with new step
                updateSessionFromResponse(nextStepResponse)

                val nextStep = nextStepResponse.nextStepEnum
                if (SdkLogger.isEnabled) {
                    Log.i("DiditSDK", "[PoaUploadManager] Upload successful, next step: $nextStep")
                }

                // Upload successful - emit event
                _uploadStatus.value = UploadStatusState.Success(nextStepResponse)
            } else {
                // A 5xx may come after the server has already processed the file. If the step is
                // still PROOF_OF_ADDRESS, the user sees the raw body, or text such as "HTTP 503"
                // when the body is null.
                if (response.code >= 500) {
                    recoverAfterAmbiguousFailure(
                        reason = "poa_upload_http_${response.code}",
                        errorMessage = responseBody ?: "HTTP ${response.code}"
                    )
                    return@withContext
                }

                // Responses below 500 that are not successful, such as 400, 401 or 403, are
                // interpreted by handleErrorResponse.
                handleErrorResponse(response.code, responseBody, mimeType, password)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops normally. It is not reported as a
            // failed upload and no event is sent for it.
            throw e
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[PoaUploadManager] Upload failed: ${e.message}")
            }
            // Track processing failed
            EventService.attemptFailed(
                step = SessionEventStep.DOCUMENT_POA_UPLOAD,
                component = SessionEventComponent.POA_UPLOAD_INPUT,
                error = e.message ?: "Unknown error"
            )
            // Covers I/O failures and also JSON parsing failures thrown by gson on a 2xx body.
            // StepRecovery.classify decides which path follows.
            handleUnansweredUpload(
                error = e,
                reason = "poa_upload_exception",
                errorMessage = context.getString(R.string.upload_error_unknown)
            )
        }
        }
    }

    private suspend fun handleUnansweredUpload(
        error: Throwable,
        reason: String,
        errorMessage: String
    ) {
        // When StepRecovery classifies the throwable as CONNECTION_FAILED, a connection-failed
        // error is shown without asking the server. Any other outcome goes through
        // recoverAfterAmbiguousFailure.
        if (StepRecovery.classify(error) == StepRecovery.PostFailureOutcome.CONNECTION_FAILED) {
            _uploadStatus.value = UploadStatusState.Error(
                message = context.getString(R.string.upload_error_connection_failed)
            )
            return
        }

        recoverAfterAmbiguousFailure(reason, errorMessage)
    }

    private suspend fun recoverAfterAmbiguousFailure(reason: String, errorMessage: String) {
        // A null result from the refresh yields the processing-timeout error. Otherwise the
        // refreshed step decides: still PROOF_OF_ADDRESS shows errorMessage, and any other step
        // emits Advanced. For example, a 502 returned after the server moved the session to the
        // next step ends as Advanced.
        val latest = StepRecovery.refreshCurrentStepUntilSuccess(reason)
        if (latest == null) {
            _uploadStatus.value = UploadStatusState.Error(
                message = context.getString(R.string.upload_error_processing_timeout)
            )
            return
        }

        val currentStep = latest.currentStep
        _uploadStatus.value = if (currentStep == SessionCurrentStep.PROOF_OF_ADDRESS) {
            UploadStatusState.Error(errorMessage)
        } else {
            UploadStatusState.Advanced(currentStep)
        }
    }

    /**
     * Handle error response from the server
     */
    private fun handleErrorResponse(
        statusCode: Int,
        responseBody: String?,
        mimeType: String,
        password: String?
    ) {
        if (SdkLogger.isEnabled) {
            Log.e("DiditSDK", "[PoaUploadManager] Upload failed with status: $statusCode")
        }

        // Defaults used when the body is null or cannot be read as a JSON object.
        var errorMessage = context.getString(R.string.upload_error_unknown)
        var maxAgeMonths: Int? = null
        var isPasswordError = false

        // Try to parse error response
        if (responseBody != null) {
            try {
                // A body that is not a JSON object, or a field that is not a primitive, throws
                // here. The outer catch then keeps the generic message and skips the password
                // check.
                val jsonObj = JsonParser.parseString(responseBody).asJsonObject
                // Takes the first present field among detail, message and error, in that order.
                errorMessage = jsonObj.get("detail")?.asString 
                    ?: jsonObj.get("message")?.asString 
                    ?: jsonObj.get("error")?.asString 
                    ?: context.getString(R.string.upload_error_unknown)

                // Try to extract max_age_months from the response (for POA_DOCUMENT_EXPIRED errors)
                try {
                    // The inner try keeps a missing or non-numeric max_age_months from discarding
                    // the message already parsed and the password check below.
                    maxAgeMonths = jsonObj.get("max_age_months")?.asInt
                } catch (e: Exception) {
                    // max_age_months not present or invalid
                }

                // Check if this is a PDF password error (PDFs only)
                if (mimeType == "application/pdf" && isPdfPasswordError(errorMessage)) {
                    if (SdkLogger.isEnabled) {
                        Log.i("DiditSDK", "[PoaUploadManager] Detected PDF password error")
                    }
                    isPasswordError = true
                    // If password was already provided, it was incorrect
                    _isIncorrectPassword.value = password != null
                }
            } catch (e: Exception) {
                if (SdkLogger.isEnabled) {
                    Log.e("DiditSDK", "[PoaUploadManager] Failed to parse error response: ${e.message}")
                }
                // Failed to parse error
            }
        }

        // If it's a password error, prompt for password instead of emitting an Error
        if (isPasswordError) {
            // Returning here emits Idle instead of Error and sends no attemptFailed event.
            _uploadStatus.value = UploadStatusState.Idle
            _needsPassword.value = true
            return
        }

        // Map error codes to user-friendly messages
        val errorMessageText = when {
            // The expired code is checked before the status code. For example,
            // {"detail":"POA_DOCUMENT_EXPIRED","max_age_months":3} produces the months message
            // with 3. Without that field, the value comes from getConfiguredAgeMonths.
            errorMessage == "POA_DOCUMENT_EXPIRED" -> {
                // Use max_age_months from response, or fall back to session config
                val age = maxAgeMonths ?: getConfiguredAgeMonths()
                if (age != null) {
                    context.getString(R.string.error_poa_document_expired_with_months, age)
                } else {
                    ErrorMapping.getErrorMessage(context, errorMessage)
                }
            }
            // Status 400 and unlisted codes both use ErrorMapping. Only 401 and 403 are replaced
            // with the fixed unauthorized text.
            statusCode == 400 -> ErrorMapping.getErrorMessage(context, errorMessage)
            statusCode == 401 || statusCode == 403 -> context.getString(R.string.upload_error_unauthorized)
            else -> ErrorMapping.getErrorMessage(context, errorMessage)
        }

        // Emit Error event with user-friendly message
        _uploadStatus.value = UploadStatusState.Error(
            message = errorMessageText
        )
        
        // Track processing failed
        EventService.attemptFailed(
            step = SessionEventStep.DOCUMENT_POA_UPLOAD,
            component = SessionEventComponent.POA_UPLOAD_INPUT,
            error = errorMessage
        )
    }

    /**
     * Check if an error indicates a PDF encryption/password issue
     */
    private fun isPdfPasswordError(errorMessage: String): Boolean {
        // Lowercasing both sides means text such as "File is Encrypted" matches the pattern
        // "encrypted".
        val lowercased = errorMessage.lowercase()
        return passwordErrorPatterns.any { pattern ->
            lowercased.contains(pattern.lowercase())
        }
    }

    /**
     * Get configured age months for selected POA document type
     * Used as fallback when error response doesn't contain max_age_months
     */
    private fun getConfiguredAgeMonths(): Int? {
        // Returns null as soon as either selection or the session's allowed-documents data is
        // missing.
        val countryCode = selectedCountryCode ?: return null
        val documentType = selectedDocumentType ?: return null
        
        val sessionStepData = DiditSdk.getSessionStepData() ?: return null
        val allowed = sessionStepData.poaDocumentsAllowed ?: return null
        
        return allowed.ageMonths(documentType, countryCode)
    }

    /**
     * Update session state from the API response
     */
    private fun updateSessionFromResponse(response: NextStepResponse) {
        // Without current session data, the response is not applied, but performUpload still emits
        // Success afterwards.
        val currentSession = DiditSdk.getSessionStepData() ?: return
        DiditSdk.updateSessionStepData(response.applyTo(currentSession))
    }

    /**
     * Store upload parameters for retry
     */
    private data class UploadParams(
        val data: ByteArray,
        val mimeType: String,
        val password: String?
    )
}
