/*
 * Sends session tracking events to the backend as multipart form posts, each built and sent on a
 * background IO coroutine so callers never block. The public helpers assemble a details map for
 * one kind of event and funnel it into sendEvent, which needs a session id, a session token and an
 * application context, and reports false without any request if one is missing. A single-flight
 * flag guards the stale-capture-crash report, whose marker is cleared only after a successful
 * post. Hashing and error-text helpers supply values for the details maps.
 */
package me.didit.sdk.core.network

import android.os.Build
import android.util.Log
import com.google.gson.Gson
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.utils.CaptureCrashMarker
import me.didit.sdk.core.utils.DeviceInfo
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep
import me.didit.sdk.models.SessionEventType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Sends verification tracking events to the backend via multipart/form-data.
 */
object EventService {

    /**
     * SupervisorJob keeps one failed launch from cancelling the shared scope, and the IO
     * dispatcher suits the blocking execute call below.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val gson = Gson()

    /**
     * Each phase gives up after 10 seconds; the resulting exception is caught in sendEvent and
     * reported as false.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .build()

    // -- Core send method --

    /**
     * Send an event to the backend (fire-and-forget). The file part is optional
     * and the Session-Token is read from `ApiClient.sessionToken`. Adds the device
     * fingerprint payload and headers via `DeviceFingerprintTransport` alongside
     * `device_info`.
     */
    fun sendEvent(
        eventType: SessionEventType,
        component: SessionEventComponent,
        step: SessionEventStep,
        details: Map<String, Any> = emptyMap(),
        file: ByteArray? = null,
        onResult: ((Boolean) -> Unit)? = null
    ) {
        // Returns at once; onResult runs later on an IO thread, not the main thread.
        scope.launch {
            try {
                // The three preconditions are checked in order, and the first one missing ends the
                // send with false before any part is built.
                val sessionId = DiditSdk.getSessionId()
                if (sessionId == null) {
                    onResult?.invoke(false)
                    return@launch
                }

                val token = ApiClient.getSessionToken()
                if (token == null) {
                    onResult?.invoke(false)
                    return@launch
                }

                val context = DiditSdk.getApplicationContext()
                if (context == null) {
                    onResult?.invoke(false)
                    return@launch
                }

                // feature_step falls back to "UNKNOWN" when there is no current step data.
                val ui = DiditSdk.getSessionStepData()?.currentStep?.value ?: "UNKNOWN"

                // Build multipart request
                val bodyBuilder = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("event_type", eventType.value)
                    .addFormDataPart("component", component.value)
                    .addFormDataPart("feature_step", ui)
                    .addFormDataPart("step", step.value)
                    .addFormDataPart("sent_at", System.currentTimeMillis().toString())

                // Works on a copy so the caller's map is untouched; the two identity keys are set
                // last, so they replace any same-named keys the caller passed.
                val detailsWithIdentity = details.toMutableMap()
                detailsWithIdentity["integration_type"] = "sdk-android"
                detailsWithIdentity["sdk_version"] = "4.9.1"
                // The whole details map travels as one JSON string part.
                bodyBuilder.addFormDataPart("details", gson.toJson(detailsWithIdentity))

                bodyBuilder.addFormDataPart("device_info", DeviceInfo.current(context).toJson())

                // Device fingerprint as a multipart part.
                DeviceFingerprintTransport.addMultipartPayload(bodyBuilder, context)

                // The file part is always named document.jpg and typed image/jpeg, whatever
                // file_type the details carry.
                if (file != null) {
                    bodyBuilder.addFormDataPart(
                        "file", "document.jpg",
                        file.toRequestBody("image/jpeg".toMediaType())
                    )
                }

                // Build request
                val url = ApiConfig.url(ApiConfig.Endpoints.events(sessionId))
                // The builder is handed to DeviceFingerprintTransport.addHeaders through let, and
                // what it returns is built into the request.
                val request = Request.Builder()
                    .url(url)
                    .post(bodyBuilder.build())
                    .addHeader("Session-Token", token)
                    .let { DeviceFingerprintTransport.addHeaders(it, context).build() }

                // A synchronous call, acceptable here because it runs inside the IO coroutine.
                val response = okHttpClient.newCall(request).execute()
                val success = response.isSuccessful
                // Closing releases the connection; the status code is still readable afterwards
                // for the log line.
                response.close()

                if (SdkLogger.isEnabled) {
                    Log.d("DiditSDK", "[EventService] Event sent: ${eventType.value}/${step.value} (${response.code})")
                }
                onResult?.invoke(success)
            } catch (e: Exception) {
                if (SdkLogger.isEnabled) {
                    Log.e("DiditSDK", "[EventService] Failed to send event: ${e.message}")
                }
                // Any failure (network, timeout, serialization) ends in a false result instead of
                // escaping the coroutine.
                onResult?.invoke(false)
            }
        }
    }

    // -- Convenience methods --

    fun buttonClicked(
        component: SessionEventComponent,
        step: SessionEventStep,
        buttonText: String,
        additionalDetails: Map<String, Any> = emptyMap()
    ) {
        // additionalDetails are merged after the defaults, so a caller can replace button_text or
        // button_type.
        val details = mutableMapOf<String, Any>(
            "button_type" to "button",
            "button_text" to buttonText
        )
        details.putAll(additionalDetails)
        sendEvent(SessionEventType.BUTTON_CLICKED, component, step, details)
    }

    fun documentUploaded(
        isFrontSide: Boolean,
        imageData: ByteArray,
        fileHash: String,
        fileType: String = "image/jpeg"
    ) {
        // The side picks the step: front maps to DOCUMENT_UPLOAD_FRONT, anything else to
        // DOCUMENT_UPLOAD_BACK.
        val step = if (isFrontSide) SessionEventStep.DOCUMENT_UPLOAD_FRONT
        else SessionEventStep.DOCUMENT_UPLOAD_BACK
        sendEvent(
            eventType = SessionEventType.FILE_UPLOADED,
            component = SessionEventComponent.DOCUMENT_UPLOAD_INPUT,
            step = step,
            details = mapOf("file_hash" to fileHash, "is_submit" to false, "file_type" to fileType),
            file = imageData
        )
    }

    fun documentCaptured(
        isFrontSide: Boolean,
        imageData: ByteArray,
        fileHash: String,
        videoSegmentsCount: Int = 0,
        fileType: String = "image/jpeg",
        step: SessionEventStep? = null,
        isSubmit: Boolean = false,
        additionalDetails: Map<String, Any> = emptyMap()
    ) {
        // An explicit step wins over isFrontSide; for example, step null with isFrontSide false
        // gives DOCUMENT_CAPTURE_BACK.
        val resolvedStep = step ?: (
            if (isFrontSide) SessionEventStep.DOCUMENT_CAPTURE_FRONT
            else SessionEventStep.DOCUMENT_CAPTURE_BACK
        )
        val details = mutableMapOf<String, Any>(
            "file_hash" to fileHash,
            "len_video_blobs" to videoSegmentsCount,
            "is_submit" to isSubmit,
            "file_type" to fileType
        )
        // Caller entries override the defaults, so passing is_submit here replaces the parameter's
        // value.
        details.putAll(additionalDetails)
        sendEvent(
            eventType = SessionEventType.FILE_UPLOADED,
            component = SessionEventComponent.DOCUMENT_CAMERA,
            step = resolvedStep,
            details = details,
            file = imageData
        )
    }

    fun poaUploaded(fileData: ByteArray?, fileHash: String, fileType: String) {
        // PDF uploads send only the hash and type with no file part; other types attach the bytes
        // when present.
        sendEvent(
            eventType = SessionEventType.FILE_UPLOADED,
            component = SessionEventComponent.POA_UPLOAD_INPUT,
            step = SessionEventStep.POA_UPLOAD_DOCUMENT,
            details = mapOf("file_hash" to fileHash, "is_submit" to false, "file_type" to fileType),
            file = if (fileType == "application/pdf") null else fileData
        )
    }

    fun attemptFailed(
        step: SessionEventStep,
        component: SessionEventComponent,
        error: String,
        additionalDetails: Map<String, Any> = emptyMap()
    ) {
        // additionalDetails can replace the error text because they are merged after it.
        val details = mutableMapOf<String, Any>("error" to error)
        details.putAll(additionalDetails)
        sendEvent(SessionEventType.ATTEMPT_FAILED, component, step, details)
    }

    fun stepRendered(step: SessionEventStep) {
        // Report a process death that happened mid-capture before this step render.
        reportStaleCaptureCrash()
        // The crash report and this render event are launched separately, so the server may
        // receive them in either order.
        sendEvent(
            eventType = SessionEventType.STEP_RENDERED,
            component = SessionEventComponent.PRIMARY_BUTTON,
            step = step
        )
    }

    /**
     * If a previous process died while a camera capture was in flight, send one LOG event
     * reporting it (error CAPTURE_PROCESS_DEATH). The marker is disarmed in the sendEvent
     * callback only when the POST succeeds, so on any failure it survives for the next
     * attempt. Best-effort, never throws.
     */
    private val staleCrashReportInFlight = java.util.concurrent.atomic.AtomicBoolean(false)

    /**
     * Looks up a stale capture marker and, if one exists and no report is already running, posts a
     * LOG event describing the lost capture.
     */
    internal fun reportStaleCaptureCrash() {
        try {
            val context = DiditSdk.getApplicationContext() ?: return
            // No context or no stale marker means there is nothing to report.
            val stale = CaptureCrashMarker.peekStale(context) ?: return
            // Single-flight: overlapping reportStaleCaptureCrash calls must not post
            // the same death twice.
            if (!staleCrashReportInFlight.compareAndSet(false, true)) return
            // A marker step value that matches no SessionEventStep falls back to
            // FACE_PASSIVE_LIVENESS.
            val step = SessionEventStep.values().find { it.value == stale.step }
                ?: SessionEventStep.FACE_PASSIVE_LIVENESS
            // elapsed_since_capture_ms is now minus armedAtMs; a marker armed at 1,000 and read at
            // 61,000 reports 60,000.
            val details = mutableMapOf<String, Any>(
                "error" to "CAPTURE_PROCESS_DEATH",
                "errorDetailsString" to "App process died during capture and restarted",
                "marker_session_origin" to CaptureCrashMarker.sessionOrigin(stale.sessionId, DiditSdk.getSessionId()),
                "elapsed_since_capture_ms" to (System.currentTimeMillis() - stale.armedAtMs),
                "api_level" to Build.VERSION.SDK_INT,
                "device_model" to Build.MODEL
            )
            // marker_session_id is added only when the marker recorded a session.
            stale.sessionId?.let { details["marker_session_id"] = it }
            sendEvent(
                eventType = SessionEventType.LOG,
                component = SessionEventComponent.FACE_CAMERA,
                step = step,
                details = details
            ) { success ->
                if (success) CaptureCrashMarker.disarmAttempt(context, stale.attemptId)
                // The flag is cleared whatever the outcome, so a failed post leaves the marker for
                // a later stepRendered to retry.
                staleCrashReportInFlight.set(false)
            }
        } catch (e: Exception) {
            // Clears the flag in case the exception came after it was set, so later reports are
            // not blocked forever.
            staleCrashReportInFlight.set(false)
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[EventService] Failed to report stale capture marker: ${e.message}")
            }
        }
    }

    fun log(
        step: SessionEventStep,
        details: Map<String, Any>,
        component: SessionEventComponent = SessionEventComponent.PRIMARY_BUTTON
    ) {
        sendEvent(SessionEventType.LOG, component, step, details)
    }

    fun cameraErrorLog(
        error: String,
        step: SessionEventStep,
        component: SessionEventComponent,
        errorDetails: Any? = null,
        additionalDetails: Map<String, Any> = emptyMap()
    ) {
        val details = mutableMapOf<String, Any>(
            "error" to error,
            "errorDetailsString" to errorDetailsToString(errorDetails)
        )
        details.putAll(additionalDetails)
        // Goes out as a LOG event through log, with the caller's component.
        log(step, details, component)
    }

    fun formSubmitted(step: SessionEventStep, details: Map<String, Any> = emptyMap()) {
        // Form submissions are always attributed to PRIMARY_BUTTON.
        sendEvent(SessionEventType.FORM_SUBMITTED, SessionEventComponent.PRIMARY_BUTTON, step, details)
    }

    fun questionnaireSubmitted(questionnaireId: String, isError: Boolean, errorMessage: String? = null) {
        val details = mutableMapOf<String, Any>(
            "questionnaire_id" to questionnaireId,
            "is_error" to isError
        )
        // error_message is added only when a message is given, so successful submissions carry
        // just the id and is_error.
        if (errorMessage != null) details["error_message"] = errorMessage
        // Reported as a form submission on QUESTIONNAIRE_VIEW.
        formSubmitted(SessionEventStep.QUESTIONNAIRE_VIEW, details)
    }

    // -- Helpers --

    /** Compute SHA-256 hash of data for file_hash events */
    fun sha256Hash(data: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(data)
        // Each byte becomes two lowercase hex digits, giving a 64-character string for the 32-byte
        // digest.
        return digest.joinToString("") { "%02x".format(it) }
    }

    private fun errorDetailsToString(errorDetails: Any?): String {
        // Null becomes an empty string, a String is used as is, and other objects are serialized
        // with Gson, falling back to toString if that throws.
        val s = when (errorDetails) {
            null -> ""
            is String -> errorDetails
            else -> try { gson.toJson(errorDetails) } catch (e: Exception) { errorDetails.toString() }
        }
        // Caps the text for the event payload: 1,000 characters become the first 600 plus "..."
        // (603 in all), while exactly 600 stay as they are.
        return if (s.length > 600) s.take(600) + "..." else s
    }
}
