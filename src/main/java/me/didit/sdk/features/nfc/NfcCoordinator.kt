package me.didit.sdk.features.nfc

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.network.EventService
import me.didit.sdk.core.network.StepRecovery
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.nfc.models.NfcError
import me.didit.sdk.features.nfc.models.NfcReadResult
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.models.session.SessionStepData

// ==========================================
// NFC COORDINATOR
// ==========================================

/**
 * Coordinates the NFC passport reading flow, from instructions through
 * reading and submission.
 *
 * State Machine:
 * start() -> INTRO
 *          |
 * checkNfcAvailability() -> INTRO or UNAVAILABLE
 *          |
 * startScanning() -> showNfcSheet = true
 *          |
 * handleReadSuccess() -> Upload -> complete(nextStep)
 * handleReadError()   -> currentError set, showNfcSheet = false
 */
class NfcCoordinator : ViewModel() {

    companion object {
        private const val TAG = "DiditSDK"
    }

    // State flows

    private val _currentScreen = MutableStateFlow(NfcScreen.INTRO)
    val currentScreen: StateFlow<NfcScreen> = _currentScreen.asStateFlow()

    private val _showNfcSheet = MutableStateFlow(false)
    val showNfcSheet: StateFlow<Boolean> = _showNfcSheet.asStateFlow()

    private val _currentError = MutableStateFlow<NfcError?>(null)
    val currentError: StateFlow<NfcError?> = _currentError.asStateFlow()

    private val _isUploading = MutableStateFlow(false)
    val isUploading: StateFlow<Boolean> = _isUploading.asStateFlow()

    private val _uploadStatus = MutableStateFlow<String?>(null)
    val uploadStatus: StateFlow<String?> = _uploadStatus.asStateFlow()

    private val _isSkipping = MutableStateFlow(false)
    val isSkipping: StateFlow<Boolean> = _isSkipping.asStateFlow()

    // Configuration
    private var mrzKey: String? = null
    var allowSkip: Boolean = false
        private set

    // NFC Manager
    val nfcManager = NfcReaderManager()

    // Completion callback
    private var onComplete: ((SessionCurrentStep) -> Unit)? = null

    fun setOnComplete(callback: (SessionCurrentStep) -> Unit) {
        onComplete = callback
    }

    /**
     * Start the NFC flow with step data.
     *
     * @param stepData The session step data. Defaults to DiditSdk.sessionStepData.
     */
    internal fun start(stepData: SessionStepData? = null) {
        val data = stepData ?: DiditSdk.getSessionStepData()
        mrzKey = data?.mrzKey
        allowSkip = data?.allowNfcSkip ?: false
        _currentScreen.value = NfcScreen.INTRO

        if (SdkLogger.isEnabled) {
            // Only the key's length is logged, never its contents.
            Log.i(TAG, "[NfcCoordinator] Started: mrzKey=${mrzKey?.let { "present (${it.length} chars)" } ?: "null"}, allowSkip=$allowSkip")
        }
    }

    /**
     * Check NFC availability on the device.
     * If NFC is not available, shows the unavailable screen; otherwise logs the antenna position.
     */
    fun checkNfcAvailability(context: Context) {
        if (!NfcAvailability.isAvailable(context)) {
            _currentScreen.value = NfcScreen.UNAVAILABLE
            if (SdkLogger.isEnabled) {
                Log.i(TAG, "[NfcCoordinator] NFC not available on this device")
            }
            // Returning here skips the antenna lookup, which only runs when NFC is available.
            return
        }

        // NFC antenna position detection, logged for debugging.
        val position = NfcAvailability.getAntennaPosition(context)
        if (SdkLogger.isEnabled) {
            Log.i(TAG, "[NfcCoordinator] NFC antenna position: $position")
        }
    }

    /**
     * Start NFC scanning.
     * Opens the reading sheet and starts the passport reading process.
     *
     * @param activity The activity currently in foreground (for NFC dispatch).
     */
    fun startScanning(activity: Activity) {
        val mrz = mrzKey
        // An empty key is treated the same as a missing one, because reading needs the MRZ key.
        if (mrz.isNullOrEmpty()) {
            _currentError.value = NfcError.NoMrzKey
            return
        }

        // Check NFC enabled
        if (!NfcAvailability.isEnabled(activity)) {
            _currentError.value = NfcError.NfcDisabled
            return
        }

        // The old error is cleared only after both prechecks pass, so a failed precheck replaces
        // it and the sheet stays closed.
        _currentError.value = null

        // Show the bottom sheet
        _showNfcSheet.value = true

        // Start reading
        nfcManager.startReading(activity, mrz)
    }

    /**
     * Handle successful NFC read.
     * Uploads the read data to the backend.
     */
    fun handleReadSuccess(result: NfcReadResult) {
        // The upload runs in viewModelScope, so it is cancelled if this ViewModel is cleared.
        viewModelScope.launch {
            uploadNfcData(result)
        }
    }

    /**
     * Handle NFC read error.
     * Hides the bottom sheet and sets the error for the intro screen.
     */
    fun handleReadError(error: NfcError) {
        _showNfcSheet.value = false
        _currentError.value = error
        nfcManager.stopReading()

        // Don't log user-initiated cancellations
        if (error != NfcError.SessionCancelled) {
            EventService.log(
                SessionEventStep.NFC_SCAN, mapOf(
                    "error" to "NFC_READ_FAILED",
                    "errorDetailsString" to error.toString(),
                    "mapped_error" to (error::class.simpleName ?: "Unknown")
                ), component = SessionEventComponent.NFC_READER
            )
        }
    }

    /**
     * Dismiss the NFC bottom sheet.
     * Called when the user closes the bottom sheet.
     */
    fun dismissSheet() {
        _showNfcSheet.value = false
        nfcManager.stopReading()
    }

    /**
     * Reset and retry scanning.
     */
    fun retryScanning() {
        _currentError.value = null
        // This does not reopen the sheet. startScanning() must be called again to read.
        nfcManager.reset()
    }

    /**
     * Upload NFC data to backend.
     */
    private suspend fun uploadNfcData(data: NfcReadResult) {
        _isUploading.value = true
        _uploadStatus.value = "nfc_upload_uploading"

        try {
            val token = DiditSdk.sessionToken
                ?: throw NfcApiException("No session token", 0)
            val appContext = DiditSdk.getApplicationContext()
                ?: throw NfcApiException("No application context", 0)

            _uploadStatus.value = "nfc_upload_processing"
            val response = NfcApiClient.uploadNfc(token, data, appContext)

            _isUploading.value = false
            _uploadStatus.value = "nfc_upload_success"
            // Keeps the success status visible briefly before the sheet closes and navigation
            // happens.
            delay(500)

            // Update session with response step data
            updateSessionFromResponse(response)

            // Session data is updated above before onComplete fires, so the next step sees the
            // response's data.
            _showNfcSheet.value = false
            complete(response.nextStepEnum)
        } catch (e: NfcApiException) {
            // When recovery returns true it has already reset the UI state and either completed or
            // set an error.
            if (!recoverAfterAmbiguousFailure(e, "nfc_upload")) {
                _showNfcSheet.value = false
                _isUploading.value = false
                _uploadStatus.value = null
                _currentError.value = NfcError.UploadFailed(e.message)
                if (SdkLogger.isEnabled) Log.e(TAG, "[NfcCoordinator] Upload failed: ${e.message}")
            }
        } catch (e: Exception) {
            // Errors that are not NfcApiException never return false from recovery, so the result
            // is ignored and the refresh decides the outcome.
            recoverAfterAmbiguousFailure(e, "nfc_upload")
        }
    }

    /**
     * Skip the NFC step.
     */
    fun skipNfc() {
        // Skip is silently ignored unless start() read allowNfcSkip as true. Missing step data
        // leaves it false.
        if (!allowSkip) return

        viewModelScope.launch {
            _isSkipping.value = true
            try {
                val token = DiditSdk.sessionToken
                    ?: throw NfcApiException("No session token", 0)
                val appContext = DiditSdk.getApplicationContext()
                    ?: throw NfcApiException("No application context", 0)

                val response = NfcApiClient.skipNfc(token, appContext)
                _isSkipping.value = false

                updateSessionFromResponse(response)
                complete(response.nextStepEnum)
            } catch (e: NfcApiException) {
                if (!recoverAfterAmbiguousFailure(e, "nfc_skip")) {
                    // The skip path leaves uploadStatus and showNfcSheet untouched on failure.
                    _isSkipping.value = false
                    _currentError.value = NfcError.UploadFailed(e.message)
                    if (SdkLogger.isEnabled) Log.e(TAG, "[NfcCoordinator] Skip failed: ${e.message}")
                }
            } catch (e: Exception) {
                recoverAfterAmbiguousFailure(e, "nfc_skip")
            }
        }
    }

    /**
     * Recover after a non-terminal upload/skip failure by polling the current step.
     *
     * Client errors (4xx) return false so the caller reports the failure itself.
     * Otherwise the current step is refreshed: if it has moved past NFC, the flow
     * completes with that step; if not, an error is shown. Either way returns true.
     */
    private suspend fun recoverAfterAmbiguousFailure(error: Throwable, reason: String): Boolean {
        val nfcApiError = error as? NfcApiException
        // 4xx responses are reported by the caller as UploadFailed. Any other NfcApiException, and
        // every other Throwable, goes through the step refresh below, so this method always
        // returns true for those.
        if (nfcApiError != null && nfcApiError.statusCode in 400..499) {
            return false
        }

        val refreshedStepData = StepRecovery.refreshCurrentStepUntilSuccess(reason)
        val resolvedStep = refreshedStepData?.currentStep
        // Reset every busy flag here because both the upload and skip paths share this recovery
        // and must not leave a spinner or sheet showing.
        _showNfcSheet.value = false
        _isUploading.value = false
        _isSkipping.value = false
        _uploadStatus.value = null
        // A null refresh result or a step still at NFC means the upload or skip did not visibly
        // take effect, so an error is shown and the user stays on NFC. Any other step means the
        // backend moved on, so the flow completes with it.
        if (resolvedStep != null && resolvedStep != SessionCurrentStep.NFC) {
            complete(resolvedStep)
        } else {
            _currentError.value = NfcError.Unknown(error.message ?: "NFC verification failed")
        }

        return true
    }

    /**
     * Update session step data from API response.
     * Applies the response to the existing step data, if any.
     */
    private fun updateSessionFromResponse(response: NextStepResponse) {
        // With no existing step data, the response is dropped and the session is left unchanged.
        val stepData = DiditSdk.getSessionStepData() ?: return
        val updatedData = response.applyTo(stepData)
        DiditSdk.updateSessionStepData(updatedData)
    }

    /**
     * Complete the NFC step and navigate to the next step.
     */
    private fun complete(nextStep: SessionCurrentStep) {
        if (SdkLogger.isEnabled) {
            Log.i(TAG, "[NfcCoordinator] NFC step complete, next step: $nextStep")
        }
        onComplete?.invoke(nextStep)
    }
}
