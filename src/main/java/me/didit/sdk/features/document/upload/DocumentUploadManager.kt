/*
 * Sends a picked file or a processed camera picture to the KYC OCR endpoint as one multipart form
 * and turns the outcome into an UploadStatusState that the UI observes. Every public upload entry
 * point first stores its inputs in lastUploadParams and then calls performUpload on the IO
 * dispatcher, so retry and retryWithPassword can replay the same request. A successful response is
 * mapped by the backend's next step. An empty or invalid body, a 5xx code or a thrown exception
 * goes to recoverAfterAmbiguousFailure, which re-reads the session step to learn whether the
 * upload actually landed. Other failure codes go to handleErrorResponse. A PDF password prompt is
 * signalled through the needsPassword and isIncorrectPassword flows, not through the status flow.
 */
package me.didit.sdk.features.document.upload

import android.content.Context
import android.graphics.Bitmap
import com.google.gson.Gson
import com.google.gson.JsonParser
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
import me.didit.sdk.core.network.EventService
import me.didit.sdk.core.network.StepRecovery
import me.didit.sdk.core.nfc.NfcStepRegistry
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.core.utils.ErrorMapping
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.document.camera.ImageProcessor
import me.didit.sdk.features.document.ui.DocumentUploadSide
import me.didit.sdk.features.document.ui.SampleUpload
import me.didit.sdk.features.sandbox.SandboxSampleDocument
import me.didit.sdk.models.Country
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep
import me.didit.sdk.models.session.ImageCaptureMethod
import me.didit.sdk.models.session.SessionCurrentStep
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

/**
 * The Context is used for string resources, the NFC support check and the device fingerprint
 * transport.
 */
class DocumentUploadManager(private val context: Context) {

    /**
     * Holds the inputs of the most recent upload so that retry can replay them. It is null until
     * the first upload and after reset. The bitmap overload leaves it unchanged when image
     * preparation fails.
     */
    private var lastUploadParams: UploadParams? = null
    /**
     * The single status source for the upload sheet. Idle means no sheet, as isShowingStatusSheet
     * reads it.
     */
    private val _uploadStatus = MutableStateFlow<UploadStatusState>(UploadStatusState.Idle)
    val uploadStatus: StateFlow<UploadStatusState> = _uploadStatus.asStateFlow()
    /**
     * Matched case-insensitively as substrings of the backend error text, and only for PDF
     * uploads. For example, "The PDF is encrypted" matches through "encrypted".
     */
    private val passwordErrorPatterns = listOf("encrypted", "password", "pdf_password_required", "decrypted")
    /**
     * Matched case-insensitively as substrings of the error text, whatever the file type. For
     * example, "Error: POA_DOCUMENT_NOT_SUPPORTED" matches.
     */
    private val documentNotAllowedPatterns = listOf(
        "DOCUMENT_NOT_SUPPORTED_FOR_APPLICATION",
        "POA_DOCUMENT_NOT_SUPPORTED",
        "POA_DOCUMENT_NOT_SUPPORTED_FOR_APPLICATION"
    )
    /**
     * Snapshot of one upload call. Because data class copy() is shallow, the copy made in
     * retryWithPassword shares the same byte arrays and segment list.
     */
    private data class UploadParams(
        val data: ByteArray,
        val mimeType: String,
        val documentType: DocumentType,
        val countryCode: String,
        val captureMethod: ImageCaptureMethod,
        val isBack: Boolean,
        val password: String?,
        val frontImageData: ByteArray?,
        val videoSegments: List<ByteArray>? = null,
        val sandboxSample: String? = null
    )

    /**
     * The long read and write timeouts fit multipart bodies that can carry several video segments,
     * and a response that is awaited on the same blocking call.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()

    private val gson = Gson()
    /**
     * Set to true only by handleErrorResponse on a PDF password error. It is cleared by
     * retryWithPassword, reset and resetPasswordState.
     */
    private val _needsPassword = MutableStateFlow(false)
    val needsPassword: StateFlow<Boolean> = _needsPassword.asStateFlow()
    /**
     * True when a password error comes back for a request that already carried a password, and
     * false on the first prompt.
     */
    private val _isIncorrectPassword = MutableStateFlow(false)
    val isIncorrectPassword: StateFlow<Boolean> = _isIncorrectPassword.asStateFlow()

    /**
     * Byte overload for picked files and samples. No front-camera image or video segments are
     * sent.
     */
    suspend fun uploadDocument(
        data: ByteArray,
        mimeType: String,
        documentType: DocumentType,
        countryCode: String,
        captureMethod: ImageCaptureMethod,
        isBack: Boolean = false,
        password: String? = null,
        sandboxSample: String? = null
    ) {
        // Stored before the request so that a later retry can replay it even if this upload fails.
        lastUploadParams = UploadParams(data, mimeType, documentType, countryCode, captureMethod, isBack, password, null, null, sandboxSample)
        performUpload(data, mimeType, documentType, countryCode, captureMethod, isBack, password, null, null, sandboxSample)
    }

    /**
     * Uploads the file picked for [side] (the confirm button of the upload screen); a picture, unlike
     * a PDF, is also reported to the event service. Nothing is sent while the type, country, data or
     * MIME type is missing.
     */
    suspend fun confirm(
        documentType: DocumentType?,
        country: Country?,
        side: DocumentUploadSide,
        imageData: ByteArray?,
        mimeType: String?,
        pdfPassword: String?,
    ) {
        val code = country?.code
        // Any missing input returns silently: the status is left unchanged and no event is sent.
        if (documentType == null || code == null || imageData == null || mimeType == null) return
        // Only non-PDF files are reported, with their bytes and their hash.
        if (mimeType != "application/pdf") {
            EventService.documentUploaded(side == DocumentUploadSide.FRONT, imageData, EventService.sha256Hash(imageData), mimeType)
        }
        // isBack comes from the side, and the capture method is always UPLOAD here.
        uploadDocument(imageData, mimeType, documentType, code, ImageCaptureMethod.UPLOAD, side == DocumentUploadSide.BACK, pdfPassword)
    }

    /** Uploads a sandbox sample document's picture, naming the sample for the backend. */
    internal suspend fun uploadSample(data: ByteArray, sample: SandboxSampleDocument, isBack: Boolean) =
        SampleUpload(this, data, sample, isBack).run()

    /**
     * Bitmap overload for camera captures. The picture is re-encoded and always sent as
     * image/jpeg, and the optional front-camera bitmap is compressed into a separate part.
     */
    suspend fun uploadDocument(
        image: Bitmap,
        documentType: DocumentType,
        countryCode: String,
        captureMethod: ImageCaptureMethod,
        isBack: Boolean = false,
        frontImage: Bitmap? = null,
        videoSegments: List<ByteArray>? = null
    ) {
        val imageData = ImageProcessor.prepareForUpload(image, documentType)
        // When preparation yields null, no request is made and lastUploadParams keeps whatever was
        // stored before.
        if (imageData == null) {
            if (SdkLogger.isEnabled) {
                android.util.Log.e("DiditSDK", "[DocumentUploadManager] Failed to prepare image for upload")
            }
            _uploadStatus.value = UploadStatusState.Error(context.getString(R.string.upload_error_processing_image))
            return
        }
        // A null frontImage gives null, and then no image_front_camera part is added.
        val frontImageData = frontImage?.let { ImageProcessor.compressForFileUpload(it) }
        // The password is always null for camera pictures, because only PDFs trigger the password
        // flow.
        lastUploadParams = UploadParams(imageData, "image/jpeg", documentType, countryCode, captureMethod, isBack, null, frontImageData, videoSegments, null)
        performUpload(imageData, "image/jpeg", documentType, countryCode, captureMethod, isBack, null, frontImageData, videoSegments)
    }

    /**
     * Runs on Dispatchers.IO because OkHttp's execute() blocks. The status moves
     * Idle→Uploading→Processing and then to one final state.
     */
    private suspend fun performUpload(
        data: ByteArray,
        mimeType: String,
        documentType: DocumentType,
        countryCode: String,
        captureMethod: ImageCaptureMethod,
        isBack: Boolean,
        password: String?,
        frontImageData: ByteArray?,
        videoSegments: List<ByteArray>?,
        sandboxSample: String? = null
    ) = withContext(Dispatchers.IO) {
        // Report camera scans that fall back to a photo-only upload because no video segments exist.
        if (captureMethod == ImageCaptureMethod.CAMERA_SCAN && (videoSegments == null || videoSegments.isEmpty())) {
            if (SdkLogger.isEnabled) {
                android.util.Log.e("DiditSDK", "[DocumentUploadManager] No video segments for camera scan, uploading photo only")
            }
            // This is only a report: the upload still goes ahead with the photo alone, and the
            // same condition adds video_recording_unavailable below.
            me.didit.sdk.core.network.EventService.cameraErrorLog(
                error = "NO_VIDEO_BLOBS",
                step = me.didit.sdk.models.SessionEventStep.DOCUMENT_QUALITY_CHECK,
                component = me.didit.sdk.models.SessionEventComponent.DOCUMENT_CAMERA,
                errorDetails = "CAMERA_SCAN capture method requires video blobs but none were provided",
                additionalDetails = mapOf(
                    "captureMethod" to captureMethod.value,
                    "documentType" to documentType.code,
                    "countryCode" to countryCode,
                    "hasVideoBlobs" to false,
                    "videoBlobsLength" to 0,
                    "source" to "DocumentUploadManager.performUpload",
                    "recovery_action" to "continue_photo_only",
                )
            )
        }

        // Uploading is set before the token check, so a missing token still moves the sheet from
        // Idle straight to Error.
        _uploadStatus.value = UploadStatusState.Uploading

        // A missing token ends with an Error and no recovery attempt, since no request was sent.
        val sessionToken = ApiClient.getSessionToken()
        if (sessionToken == null) {
            if (SdkLogger.isEnabled) {
                android.util.Log.e("DiditSDK", "[DocumentUploadManager] No session token available")
            }
            _uploadStatus.value = UploadStatusState.Error(context.getString(R.string.upload_error_no_session))
            return@withContext
        }

        try {
            // Uploading and Processing are both set before any byte is sent.
            _uploadStatus.value = UploadStatusState.Processing

            // The file name follows the MIME type. Unknown types fall back to image.jpg while the
            // part keeps the real type; for example, "image/heic" is sent as image.jpg labelled
            // image/heic.
            val fileName = when (mimeType) {
                "application/pdf" -> "document.pdf"
                "image/png" -> "image.png"
                "image/webp" -> "image.webp"
                "image/tiff" -> "image.tiff"
                else -> "image.jpg"
            }

            // Part order: the fixed fields, then the optional password, sandbox sample and
            // no-video flag, then the image, the front-camera image, the video segments, and last
            // the fingerprint payload.
            val requestBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("document_type", documentType.code)
                .addFormDataPart("country", countryCode)
                .addFormDataPart("capture_method", captureMethod.value)
                .addFormDataPart("is_photo_auto_captured", "false")
                .addFormDataPart("image_mimetype", mimeType)
                .addFormDataPart(
                    "has_device_nfc_support",
                    NfcStepRegistry.hasDeviceNfcSupport(context).toString()
                )
                .addFormDataPart("locale", DiditSdk.getLanguageCode())
                .apply {
                    // Each optional field is added only when non-null, so an empty password string
                    // would still be sent.
                    password?.let { addFormDataPart("image_password", it) }
                    sandboxSample?.let { addFormDataPart("sandbox_sample", it) }
                    if (captureMethod == ImageCaptureMethod.CAMERA_SCAN && (videoSegments == null || videoSegments.isEmpty())) {
                        addFormDataPart("video_recording_unavailable", "true")
                    }
                }
                .addFormDataPart("image", fileName, data.toRequestBody(mimeType.toMediaType()))
                .apply {
                    frontImageData?.let {
                        addFormDataPart(
                            "image_front_camera",
                            "front_image.jpg",
                            it.toRequestBody("image/jpeg".toMediaType())
                        )
                    }
                    // Segments are numbered from zero. Three segments give video_0..video_2 with
                    // file names 0_document.mp4..2_document.mp4, and an empty list adds nothing.
                    videoSegments?.forEachIndexed { index, segment ->
                        addFormDataPart(
                            "video_$index",
                            "${index}_document.mp4",
                            segment.toRequestBody("video/mp4".toMediaType())
                        )
                    }
                }
                .apply { DeviceFingerprintTransport.addMultipartPayload(this, context) }
                .build()

            val url = ApiConfig.url("/v1/kyc/ocr/")
            // The fingerprint transport adds its headers on top of the builder that already
            // carries Session-Token.
            val request = DeviceFingerprintTransport.addHeaders(
                Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .addHeader("Session-Token", sessionToken),
                context
            ).build()

            if (SdkLogger.isEnabled) {
                android.util.Log.d("DiditSDK", "[DocumentUploadManager] Uploading document to $url")
            }

            val response = okHttpClient.newCall(request).execute()
            // The body is read once into a String, so it is available to every branch below.
            val responseBody = response.body?.string()

            if (response.isSuccessful) {
                // A success code with no body is treated as ambiguous, because the server may
                // still have stored the document.
                if (responseBody == null) {
                    if (SdkLogger.isEnabled) {
                        android.util.Log.e("DiditSDK", "[DocumentUploadManager] Empty response body")
                    }
                    recoverAfterAmbiguousFailure(
                        reason = "document_upload_empty_response",
                        isBack = isBack,
                        ambiguousMessage = context.getString(R.string.upload_error_invalid_response)
                    )
                    return@withContext
                }

                // Malformed JSON throws here and falls into the generic exception path below.
                val nextStepResponse = gson.fromJson(responseBody, NextStepResponse::class.java)

                // A parsed but invalid response is also routed to recovery rather than shown as a
                // final error.
                if (!nextStepResponse.valid) {
                    if (SdkLogger.isEnabled) {
                        android.util.Log.e("DiditSDK", "[DocumentUploadManager] Response invalid")
                    }
                    recoverAfterAmbiguousFailure(
                        reason = "document_upload_invalid_response",
                        isBack = isBack,
                        ambiguousMessage = context.getString(R.string.upload_error_validation_failed)
                    )
                    return@withContext
                }

                // Update session data with the response
                updateSessionFromResponse(nextStepResponse)

                // Determine next step
                val backendStep = nextStepResponse.nextStepEnum

                if (SdkLogger.isEnabled) {
                    android.util.Log.i("DiditSDK", "[DocumentUploadManager] Upload successful, next step: $backendStep")
                }

                // - Front upload (isBack=false) + OCR_BACK → NeedBack (continue to back)
                // - Back upload (isBack=true) + OCR_BACK → backend rejected (returned back as wrong side)
                // - Any other step → Success (workflow advanced)
                when {
                    backendStep == SessionCurrentStep.OCR_BACK && !isBack -> {
                        // Front done, back not yet uploaded - navigate to back capture
                        _uploadStatus.value = UploadStatusState.NeedBack
                    }
                    backendStep == SessionCurrentStep.OCR_BACK && isBack -> {
                        // Back upload returned OCR_BACK = backend rejected back as wrong side
                        _uploadStatus.value = UploadStatusState.Error(
                            context.getString(R.string.upload_wrong_side_detected),
                            isRetryable = true
                        )
                    }
                    else -> {
                        // Workflow advanced to another step
                        _uploadStatus.value = UploadStatusState.Success(nextStepResponse)
                    }
                }
            } else if (response.code >= 500) {
                // On 5xx the upload may have been stored anyway, so the session is re-read. The
                // fallback message is the raw body or, for example, "HTTP 503" when there is no
                // body.
                recoverAfterAmbiguousFailure(
                    reason = "document_upload_http_${response.code}",
                    isBack = isBack,
                    ambiguousMessage = responseBody ?: "HTTP ${response.code}"
                )
            } else {
                // Every other unsuccessful code below 500 lands here, including 4xx codes with
                // specific handling.
                handleErrorResponse(response.code, responseBody, mimeType, password, documentType, countryCode, isBack, captureMethod)
            }

        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation propagates instead of being reported as a
            // failed upload.
            throw e
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) {
                android.util.Log.e("DiditSDK", "[DocumentUploadManager] Upload failed: ${e.message}")
            }
            val uploadStep = if (isBack) SessionEventStep.DOCUMENT_UPLOAD_BACK else SessionEventStep.DOCUMENT_UPLOAD_FRONT
            val uploadComponent = if (captureMethod == ImageCaptureMethod.CAMERA_SCAN) SessionEventComponent.DOCUMENT_CAMERA else SessionEventComponent.DOCUMENT_UPLOAD_INPUT
            // The failure event is sent before classification, so it fires for connection errors
            // too.
            EventService.attemptFailed(uploadStep, uploadComponent, e.message ?: "Unknown error")
            val recovery = StepRecovery.classify(e)
            // A connection failure ends with a plain Error without polling the session. Every
            // other outcome goes to recovery.
            if (recovery == StepRecovery.PostFailureOutcome.CONNECTION_FAILED) {
                _uploadStatus.value = UploadStatusState.Error(
                    context.getString(R.string.upload_error_connection_failed)
                )
                return@withContext
            }
            recoverAfterAmbiguousFailure(
                reason = "document_upload_exception",
                isBack = isBack,
                ambiguousMessage = context.getString(R.string.upload_error_unknown)
            )
        }
    }

    // Re-reads the session's current step to decide whether an ambiguous upload went through.
    private suspend fun recoverAfterAmbiguousFailure(
        reason: String,
        isBack: Boolean,
        ambiguousMessage: String
    ) {
        // A null result means the step could not be re-read, and it becomes a timeout Error.
        val data = StepRecovery.refreshCurrentStepUntilSuccess(reason)
            ?: run {
                _uploadStatus.value = UploadStatusState.Error(
                    context.getString(R.string.upload_error_processing_timeout)
                )
                return
            }
        // Worked cases: a front upload counts as advanced unless the step is OCR or OCR_BACK. A
        // back upload counts as advanced unless the step is OCR_BACK, so a session still at OCR
        // counts as advanced for a back upload.
        val advancedBeyondCurrentCapture = when (data.currentStep) {
            SessionCurrentStep.OCR -> isBack
            SessionCurrentStep.OCR_BACK -> false
            else -> true
        }
        _uploadStatus.value = if (advancedBeyondCurrentCapture) {
            // Advanced carries the step the session reports, for the caller to navigate on.
            UploadStatusState.Advanced(data.currentStep)
        } else if (!isBack && data.currentStep == SessionCurrentStep.OCR_BACK) {
            // A front upload whose session now sits at OCR_BACK did land, so the flow continues to
            // the back side as on a normal success.
            UploadStatusState.NeedBack
        } else {
            // A front upload still at OCR, or a back upload still at OCR_BACK, shows the message
            // passed in by the caller.
            UploadStatusState.Error(ambiguousMessage)
        }
    }

    /**
     * Handles non-success responses below 500: it extracts a message from the JSON body, sets the
     * password or not-allowed flags, and picks the final state.
     */
    private fun handleErrorResponse(
        statusCode: Int,
        responseBody: String?,
        mimeType: String?,
        password: String?,
        documentType: DocumentType,
        countryCode: String,
        isBack: Boolean,
        captureMethod: ImageCaptureMethod
    ) {
        if (SdkLogger.isEnabled) {
            android.util.Log.e("DiditSDK", "[DocumentUploadManager] Upload failed with status: $statusCode")
        }

        // Kept when the body is null or cannot be read as a JSON object with a string field.
        var errorMessage = context.getString(R.string.upload_error_unknown)
        var isPdfPasswordError = false
        var isDocNotAllowed = false

        if (responseBody != null) {
            try {
                // A non-object body, such as a JSON array or plain text, throws here and is
                // caught, and the default message is kept.
                val json = JsonParser.parseString(responseBody).asJsonObject
                // Lookup order is detail, then message, then error. The first field present wins,
                // even if a later one would be more specific.
                errorMessage = json.get("detail")?.asString
                    ?: json.get("message")?.asString
                    ?: json.get("error")?.asString
                    ?: context.getString(R.string.upload_error_unknown)

                // Check if PDF password error
                if (mimeType == "application/pdf" && isPdfPasswordErrorMessage(errorMessage)) {
                    if (SdkLogger.isEnabled) {
                        android.util.Log.i("DiditSDK", "[DocumentUploadManager] Detected PDF password error")
                    }
                    isPdfPasswordError = true
                    // Distinguishes a wrong password from a first request that had none.
                    _isIncorrectPassword.value = password != null
                }

                // Check if document not allowed
                if (isDocumentNotAllowedErrorMessage(errorMessage)) {
                    if (SdkLogger.isEnabled) {
                        android.util.Log.i("DiditSDK", "[DocumentUploadManager] Detected document not allowed error")
                    }
                    // Not-allowed detection also runs for PDFs, but a password error still wins in
                    // the when below.
                    isDocNotAllowed = true
                }
            } catch (e: Exception) {
                if (SdkLogger.isEnabled) {
                    android.util.Log.e("DiditSDK", "[DocumentUploadManager] Failed to parse error response: ${e.message}")
                }
            }
        }

        // Chosen the same way as in the exception path of performUpload, so failure events of both
        // kinds share step and component.
        val errorStep = if (isBack) SessionEventStep.DOCUMENT_UPLOAD_BACK else SessionEventStep.DOCUMENT_UPLOAD_FRONT
        val errorComponent = if (captureMethod == ImageCaptureMethod.CAMERA_SCAN) SessionEventComponent.DOCUMENT_CAMERA else SessionEventComponent.DOCUMENT_UPLOAD_INPUT

        // The order decides precedence: password error, then not-allowed, then status code. A 400
        // carrying a not-allowed code therefore shows the not-allowed state.
        when {
            // PDF password error
            isPdfPasswordError -> {
                // Idle hides the status sheet, so the password prompt is driven only by
                // needsPassword.
                _uploadStatus.value = UploadStatusState.Idle
                _needsPassword.value = true
                // No failure event is sent for password prompts
            }
            isDocNotAllowed -> {
                // When conversion yields null, the raw code is used both for the name lookup and
                // in the state.
                val alpha2 = CountryUtils.alpha3ToAlpha2(countryCode) ?: countryCode
                val countryName = CountryUtils.getCountryName(alpha2) ?: alpha2
                val message = context.getString(
                    R.string.error_document_not_supported,
                    documentType.displayName,
                    countryName
                )
                _uploadStatus.value = UploadStatusState.DocumentNotAllowedError(
                    message = message,
                    documentType = documentType.displayName,
                    countryCode = alpha2
                )
                EventService.attemptFailed(errorStep, errorComponent, errorMessage)
            }
            // Both 400 and the catch-all branch map the server text through ErrorMapping. Only 401
            // and 403 use a fixed message.
            statusCode == 400 -> {
                _uploadStatus.value = UploadStatusState.Error(ErrorMapping.getErrorMessage(context, errorMessage))
                EventService.attemptFailed(errorStep, errorComponent, errorMessage)
            }
            statusCode == 401 || statusCode == 403 -> {
                _uploadStatus.value = UploadStatusState.Error(context.getString(R.string.upload_error_unauthorized))
                EventService.attemptFailed(errorStep, errorComponent, errorMessage)
            }
            else -> {
                _uploadStatus.value = UploadStatusState.Error(ErrorMapping.getErrorMessage(context, errorMessage))
                EventService.attemptFailed(errorStep, errorComponent, errorMessage)
            }
        }
    }

    /**
     * Lowercases both sides, so "PDF_PASSWORD_REQUIRED" and "pdf_password_required" both match.
     */
    private fun isPdfPasswordErrorMessage(message: String): Boolean {
        val lowerMessage = message.lowercase()
        return passwordErrorPatterns.any { lowerMessage.contains(it.lowercase()) }
    }

    /**
     * Uppercases both sides, so backend codes match in any case.
     */
    private fun isDocumentNotAllowedErrorMessage(message: String): Boolean {
        val upperMessage = message.uppercase()
        return documentNotAllowedPatterns.any { upperMessage.contains(it.uppercase()) }
    }

    /**
     * Replays the stored request unchanged, including password, front image, video segments and
     * sandbox sample. With nothing stored, it only resets the status to Idle.
     */
    suspend fun retry() {
        lastUploadParams?.let { params ->
            performUpload(params.data, params.mimeType, params.documentType, params.countryCode, params.captureMethod, params.isBack, params.password, params.frontImageData, params.videoSegments, params.sandboxSample)
        } ?: run {
            _uploadStatus.value = UploadStatusState.Idle
        }
    }

    /**
     * Clears both password flags before sending, so the prompt closes while the new attempt runs.
     */
    suspend fun retryWithPassword(password: String, ) {
        lastUploadParams?.let { params ->
            _needsPassword.value = false
            _isIncorrectPassword.value = false
            // The new password is written back into lastUploadParams, so a later retry() sends
            // this one.
            lastUploadParams = params.copy(password = password)
            // Sends the new password argument. The stored copy above already holds it for any
            // later retry().
            performUpload(params.data, params.mimeType, params.documentType, params.countryCode, params.captureMethod, params.isBack, password, params.frontImageData, params.videoSegments, params.sandboxSample)
        } ?: run {
            _uploadStatus.value = UploadStatusState.Idle
        }
    }

    /**
     * After reset, retry and retryWithPassword only set Idle, because no parameters remain.
     */
    fun reset() {
        _uploadStatus.value = UploadStatusState.Idle
        lastUploadParams = null
        _needsPassword.value = false
        _isIncorrectPassword.value = false
    }

    /**
     * Touches only the password flags. The status and the stored parameters are kept.
     */
    fun resetPasswordState() {
        _needsPassword.value = false
        _isIncorrectPassword.value = false
    }

    /**
     * Every state other than Idle counts as showing the sheet, including Success and Advanced.
     */
    fun isShowingStatusSheet() = _uploadStatus.value != UploadStatusState.Idle

    private fun updateSessionFromResponse(response: NextStepResponse) {
        // Without existing session step data, the response is not merged at all.
        val currentSessionData = DiditSdk.getSessionStepData() ?: return
        DiditSdk.updateSessionStepData(response.applyTo(currentSessionData))
    }
}
