package me.didit.sdk.features.face

import android.graphics.Bitmap
import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import me.didit.sdk.DiditSdk
import me.didit.sdk.core.network.ApiConfig
import me.didit.sdk.core.network.StepRecovery
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.face.models.ActiveLivenessErrorCode
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.LivenessMethod
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.models.session.SessionStepData

/**
 * Face verification step coordinator.
 *
 * Manages passive capture and active 3D liveness verification.
 *
 * Usage:
 * ```
 * coordinator.setOnComplete { nextStep -> onFlowComplete(nextStep) }
 * coordinator.start(sessionStepData)
 * ```
 */
class FaceCoordinator : ViewModel() {

    // ------------------------------------------------------------------
    // State
    // ------------------------------------------------------------------

    private val _currentScreen = MutableStateFlow(FaceScreen.INTRO)
    val currentScreen: StateFlow<FaceScreen> = _currentScreen.asStateFlow()

    private val _isActiveLivenessInProgress = MutableStateFlow(false)
    val isActiveLivenessInProgress: StateFlow<Boolean> = _isActiveLivenessInProgress.asStateFlow()

    private val _errorToastMessage = MutableStateFlow<String?>(null)
    val errorToastMessage: StateFlow<String?> = _errorToastMessage.asStateFlow()

    var capturedImage: Bitmap? = null
        private set

    /** Liveness method from the session step data (passive / 3D active / flashing). */
    var livenessMethod: LivenessMethod = LivenessMethod.PASSIVE
        private set

    /** Whether this verification uses active liveness (3D or flashing)? */
    fun isActiveLiveness(): Boolean =
        livenessMethod == LivenessMethod.ACTIVE_3D || livenessMethod == LivenessMethod.FLASHING

    /**
     * Upload manager for face video uploads.
     * Initialized lazily because DiditSdk.applicationContext may not be ready at class init.
     */
    internal val uploadManager: FaceUploadManager by lazy {
        // Throws IllegalStateException on first access if the SDK has no application context, and
        // the lazy value is not cached in that case.
        FaceUploadManager(
            checkNotNull(DiditSdk.getApplicationContext()) {
                "DiditSdk not initialized"
            },
        )
    }

    /**
     * Video segment file paths recorded during liveness capture (3D active).
     */
    var videoSegmentPaths: List<String> = emptyList()
        private set

    // ------------------------------------------------------------------
    // Callbacks
    // ------------------------------------------------------------------

    private var onComplete: ((SessionCurrentStep) -> Unit)? = null

    /**
     * Parsed-response completion callback. When set, the response-based
     * completions hand the whole [NextStepResponse] here instead of only the
     * step to [onComplete].
     */
    private var onResponse: ((NextStepResponse) -> Unit)? = null

    fun setOnComplete(callback: (SessionCurrentStep) -> Unit) {
        // Replaces any earlier callback, and only the latest one receives completions.
        onComplete = callback
    }

    /** Sets the parsed-response callback used by [complete]. */
    fun setOnResponse(callback: (NextStepResponse) -> Unit) {
        onResponse = callback
    }

    /**
     * Callback fired when the active-liveness webview is being dismissed, either
     * before advancing to the next step or while waiting on a backend step.
     * No-op when unset.
     */
    private var onActiveLivenessTransition: (() -> Unit)? = null

    fun setOnActiveLivenessTransition(callback: () -> Unit) {
        onActiveLivenessTransition = callback
    }

    /**
     * Optional reset hook. When set, the active-liveness path invokes it on the
     * failure branches of [handleActiveLivenessComplete] and
     * [handleActiveLivenessError] so the caller can tear down the webview state.
     */
    private var onActiveLivenessReset: (() -> Unit)? = null

    fun setOnActiveLivenessReset(callback: () -> Unit) {
        onActiveLivenessReset = callback
    }

    /**
     * Starts the face verification step.
     * Falls back to the SDK's stored [SessionStepData] when none is passed.
     */
    internal fun start(stepData: SessionStepData? = null) {
        val data = stepData ?: DiditSdk.getSessionStepData()
        // With no step data at all, or no method in it, passive liveness is used.
        livenessMethod = data?.faceLivenessMethod ?: LivenessMethod.PASSIVE
        _currentScreen.value = FaceScreen.INTRO

        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[FaceCoordinator] Started: livenessMethod=${livenessMethod.value}")
        }
    }

    // ------------------------------------------------------------------
    // Navigation
    // ------------------------------------------------------------------

    /**
     * Advances from intro to capture screen.
     */
    fun proceedFromIntro() {
        _currentScreen.value = FaceScreen.CAPTURE
    }

    /**
     * Navigates back one step.
     */
    fun goBack() {
        // Only the capture screen goes back, and every other screen ignores the call.
        when (_currentScreen.value) {
            FaceScreen.CAPTURE -> {
                clearCapturedData()
                _currentScreen.value = FaceScreen.INTRO
            }
            else -> {}
        }
    }

    // ------------------------------------------------------------------
    // Capture
    // ------------------------------------------------------------------

    /**
     * Called when passive capture succeeds.
     */
    fun didCaptureFace(image: Bitmap) {
        capturedImage = image
    }

    /**
     * Clears captured data (image + video segments).
     */
    fun clearCapturedData() {
        capturedImage = null
        // Clears the segments together with the image, so going back leaves no capture from a
        // previous attempt.
        videoSegmentPaths = emptyList()
    }

    /**
     * Sets video segment file paths.
     */
    fun setVideoSegments(paths: List<String>) {
        videoSegmentPaths = paths
    }

    // ------------------------------------------------------------------
    // Active Liveness
    // ------------------------------------------------------------------

    /**
     * Builds the URL for the active liveness WebView.
     * Returns null when no session token is available.
     */
    fun buildActiveLivenessURL(): String? {
        // Without a token no URL is built and the caller gets null.
        val token = DiditSdk.sessionToken ?: run {
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[FaceCoordinator] Cannot build active liveness URL - no session token")
            }
            return null
        }
        val lang = DiditSdk.getLanguageCode()
        // For example, language "en" and token "abc" give "<web
        // url>/en/session/abc?client=didit-sdk".
        return "${ApiConfig.webUrl}/$lang/session/$token?client=didit-sdk"
    }

    private val _isWebViewReady = MutableStateFlow(false)
    val isWebViewReady: StateFlow<Boolean> = _isWebViewReady.asStateFlow()

    private var activeLivenessWatchdogJob: Job? = null

    /** Marks active liveness as started and begins polling the session. */
    fun startActiveLiveness() {
        _isActiveLivenessInProgress.value = true
        // Readiness resets on every start, so the UI waits for a fresh ready signal from the new
        // webview.
        _isWebViewReady.value = false
        // Poll the session while the webview is open so a session that moves on
        // without the webview reporting completion still advances the verifier.
        startActiveLivenessWatchdog()
    }

    private fun startActiveLivenessWatchdog() {
        // Cancels any earlier poller so at most one watchdog job runs at a time.
        activeLivenessWatchdogJob?.cancel()
        activeLivenessWatchdogJob = viewModelScope.launch {
            // The loop runs only while liveness is in progress, so clearing that flag anywhere
            // ends polling at the next check without needing the job to be cancelled.
            while (isActive && _isActiveLivenessInProgress.value) {
                delay(ACTIVE_LIVENESS_WATCHDOG_INTERVAL_MS)
                // Re-checked after the delay because completion, cancel or error may have cleared
                // the flag while this coroutine slept.
                if (!_isActiveLivenessInProgress.value) return@launch
                // A failed fetch (null) keeps polling instead of ending the loop, so one network
                // error does not stop recovery.
                val data = StepRecovery.fetchCurrentStep("active-liveness watchdog") ?: continue
                // Re-checked after the fetch because the flag may have been cleared while the
                // request was in flight, and recovering then would complete the step twice.
                if (!_isActiveLivenessInProgress.value) return@launch
                if (!sessionAdvancedPastFace(data)) continue
                if (SdkLogger.isEnabled) {
                    Log.i(
                        "DiditSDK",
                        "[FaceCoordinator] Session advanced to ${data.currentStep.value} while the active-liveness webview was open, recovering",
                    )
                }
                recoverActiveLiveness(data)
                // Recovery has completed the step, so polling stops here.
                return@launch
            }
        }
    }

    private fun stopActiveLivenessWatchdog() {
        activeLivenessWatchdogJob?.cancel()
        activeLivenessWatchdogJob = null
    }

    /**
     * True when the session has already moved past the face step: its status is
     * final, or its current step is a known step that is neither a face step nor
     * backend-only. Backend-only steps keep the watchdog alive until the session
     * settles onto a user-facing step.
     */
    private fun sessionAdvancedPastFace(data: SessionStepData): Boolean {
        // A final status wins even when the current step is UNKNOWN, face or backend-only.
        if (data.status.isFinal) return true
        val step = data.currentStep
        // An unrecognised step is treated as not advanced, so the watchdog keeps waiting rather
        // than routing to it.
        if (step == SessionCurrentStep.UNKNOWN) return false
        if (step.isFaceStep) return false
        if (step.isBackendOnly) return false
        return true
    }

    /**
     * Tears down the active-liveness state and completes with the session's
     * current step, or FINISHED when the session status is final.
     */
    private fun recoverActiveLiveness(data: SessionStepData) {
        // Guards against a second completion when the watchdog and a webview callback both reach
        // recovery.
        if (!_isActiveLivenessInProgress.value) return
        stopActiveLivenessWatchdog()
        // Tear down the active-liveness webview before advancing.
        onActiveLivenessTransition?.invoke()
        _isActiveLivenessInProgress.value = false
        // A final status overrides the reported step so the flow finishes instead of routing
        // onward.
        val nextStep = if (data.status.isFinal) {
            SessionCurrentStep.FINISHED
        } else {
            data.currentStep
        }
        complete(nextStep)
    }

    /**
     * Stops the watchdog so the poll loop doesn't outlive the verifier.
     */
    fun dispose() {
        // viewModelScope is also cancelled when the ViewModel is cleared, but this stops polling
        // earlier when the verifier goes away.
        stopActiveLivenessWatchdog()
    }

    /** Called when the WebView signals it is ready. */
    fun onWebViewReady() {
        _isWebViewReady.value = true
    }

    /**
     * Called when the active-liveness webview reports completion.
     * Fetches the session step to verify completion, then completes the step.
     */
    fun handleActiveLivenessComplete() {
        // Idempotency guard: skipping when no liveness is in flight prevents
        // emitting a duplicate step transition.
        if (!_isActiveLivenessInProgress.value) return
        // The flag is cleared before the request, so the watchdog and repeated completion calls
        // stop at their guards while revalidation runs.
        stopActiveLivenessWatchdog()
        // Detach the webview now that it reported completion, before awaiting
        // the revalidation call.
        onActiveLivenessTransition?.invoke()
        _isActiveLivenessInProgress.value = false

        viewModelScope.launch {
            try {
                val service = DiditSdk.getApiService()
                    ?: throw Exception("API not initialized")
                val lang = DiditSdk.getLanguageCode()
                val stepResponse = service.getSessionStep(lang)
                if (stepResponse.isSuccessful) {
                    val body = stepResponse.body()
                    if (body != null) {
                        val updatedData = SessionStepData.from(body)
                        // Stored before completing so the next step reads the updated session.
                        DiditSdk.updateSessionStepData(updatedData)
                        // If the session status went final, finish instead of
                        // routing to the next step.
                        val nextStep = if (updatedData.status.isFinal) {
                            if (SdkLogger.isEnabled) {
                                Log.i("DiditSDK", "[FaceCoordinator] Session is ${updatedData.status} after active liveness — finishing")
                            }
                            SessionCurrentStep.FINISHED
                        } else {
                            updatedData.currentStep
                        }
                        complete(nextStep)
                    } else {
                        // Empty body - return to the intro so the user can retry.
                        if (SdkLogger.isEnabled) {
                            Log.e("DiditSDK", "[FaceCoordinator] Active liveness revalidation - empty response")
                        }
                        // The reset hook runs before the screen returns to intro, so the webview
                        // state is torn down first.
                        onActiveLivenessReset?.invoke()
                        // Fixed display text here, unlike the tokens the error and cancel paths
                        // set.
                        _errorToastMessage.value = "Verification failed"
                        _currentScreen.value = FaceScreen.INTRO
                    }
                } else {
                    if (SdkLogger.isEnabled) {
                        Log.e("DiditSDK", "[FaceCoordinator] Active liveness revalidation failed: ${stepResponse.code()}")
                    }
                    onActiveLivenessReset?.invoke()
                    _errorToastMessage.value = "Verification failed"
                    _currentScreen.value = FaceScreen.INTRO
                }
            } catch (e: Exception) {
                if (SdkLogger.isEnabled) {
                    Log.e("DiditSDK", "[FaceCoordinator] Active liveness revalidation error: ${e.message}")
                }
                onActiveLivenessReset?.invoke()
                // Falls back to the fixed text when the exception carries no message.
                _errorToastMessage.value = e.message ?: "Verification failed"
                _currentScreen.value = FaceScreen.INTRO
            }
        }
    }

    /**
     * Called when the active-liveness webview reports an error.
     * Recovers if the session already advanced, otherwise shows a toast and
     * returns to the intro screen.
     */
    fun handleActiveLivenessError(code: String, message: String?) {
        val errorCode = ActiveLivenessErrorCode.from(code)
        if (SdkLogger.isEnabled) {
            Log.e("DiditSDK", "[FaceCoordinator] Active liveness error: ${errorCode.code} - ${message ?: "no message"}")
        }
        // The in-progress flag is left set during this fetch, so recoverActiveLiveness passes its
        // guard and can still complete.
        stopActiveLivenessWatchdog()

        // Before falling back to the retry UX, check whether the session already
        // advanced past the face step, so a stale error is treated as completion.
        viewModelScope.launch {
            // A null result from a failed fetch falls through to the retry branch below.
            val data = StepRecovery.fetchCurrentStep("active-liveness error ${errorCode.code}")
            if (data != null && sessionAdvancedPastFace(data)) {
                if (SdkLogger.isEnabled) {
                    Log.i(
                        "DiditSDK",
                        "[FaceCoordinator] Session already at ${data.currentStep.value}, treating stale active-liveness error as completion",
                    )
                }
                recoverActiveLiveness(data)
                return@launch
            }
            // Session is on a backend-only step: dismiss the webview and keep
            // polling until it settles onto a user-facing step.
            if (data != null && data.currentStep.isBackendOnly) {
                if (SdkLogger.isEnabled) {
                    Log.i(
                        "DiditSDK",
                        "[FaceCoordinator] Session at backend step ${data.currentStep.value} after active-liveness error, waiting for it to settle",
                    )
                }
                // The in-progress flag stays true here because the restarted watchdog loop only
                // runs while it is set.
                onActiveLivenessTransition?.invoke()
                // Restarts polling at the normal interval, and the first check happens only after
                // one full delay.
                startActiveLivenessWatchdog()
                return@launch
            }
            // Session has not advanced: reset and return to the intro so the
            // user can retry, surfacing the error message token via the toast.
            onActiveLivenessReset?.invoke()
            // This is the only branch of the error path that clears the flag itself, since the
            // other two hand it to recovery or the watchdog.
            _isActiveLivenessInProgress.value = false
            // The toast receives a message token from the error code instead of display text.
            _errorToastMessage.value = errorCode.userMessageToken(message)
            _currentScreen.value = FaceScreen.INTRO
        }
    }

    /**
     * Called when the user cancels the active liveness WebView.
     * Returns the user to the intro so they can retry instead of leaving the
     * verification flow.
     */
    fun handleActiveLivenessCancelled() {
        // Cancelling makes no session fetch, so a session that already advanced is not recovered
        // here.
        stopActiveLivenessWatchdog()
        _isActiveLivenessInProgress.value = false
        // A token rather than display text, like the error path's toast.
        _errorToastMessage.value = "face_verification_cancelled"
        _currentScreen.value = FaceScreen.INTRO
    }

    /** Clears the toast message after it has been dismissed. */
    fun clearErrorToast() {
        // StateFlow drops a value equal to the current one, so clearing to null lets the same
        // message show again later.
        _errorToastMessage.value = null
    }

    /**
     * Sets a permission denied error message for toast display.
     */
    fun setPermissionDeniedError(message: String) {
        _errorToastMessage.value = message
    }

    // ------------------------------------------------------------------
    // Upload feedback
    // ------------------------------------------------------------------

    /**
     * Called when the capture upload has finished successfully and the
     * verifier should advance.
     */
    fun handleUploadSuccess(nextStep: SessionCurrentStep) {
        // Takes the same completion path as the watchdog and revalidation, so every route reports
        // through onComplete.
        complete(nextStep)
    }

    /**
     * Success handler for callers that already resolved the [NextStepResponse].
     */
    fun handleUploadSuccess(response: NextStepResponse) {
        complete(response)
    }

    /**
     * Called when the upload reports that the flow should continue to the next step.
     */
    fun handleUploadContinue(nextStep: SessionCurrentStep) {
        // Same completion as a successful upload, with no distinction passed to the callback.
        complete(nextStep)
    }

    // ------------------------------------------------------------------
    // Internal
    // ------------------------------------------------------------------

    /**
     * Patches the in-memory [SessionStepData] with the fields from [response].
     */
    private fun updateSessionFromResponse(response: NextStepResponse) {
        val current = DiditSdk.getSessionStepData() ?: return
        DiditSdk.updateSessionStepData(response.applyTo(current))
    }

    private fun complete(nextStep: SessionCurrentStep) {
        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[FaceCoordinator] Face step complete, next step: $nextStep")
        }
        // With no callback set, completion only logs and the flow does not advance.
        onComplete?.invoke(nextStep)
    }

    /**
     * Parsed-response completion. With an [onResponse] consumer the whole
     * response is forwarded; otherwise completes with the response's next step.
     */
    private fun complete(response: NextStepResponse) {
        if (SdkLogger.isEnabled) {
            Log.i(
                "DiditSDK",
                "[FaceCoordinator] Face step complete, next step: ${response.nextStepEnum}",
            )
        }
        // Read once so the null check and the call use the same callback. When set, it takes
        // precedence and onComplete is not called.
        val consumer = onResponse
        if (consumer != null) {
            consumer(response)
        } else {
            complete(response.nextStepEnum)
        }
    }

    companion object {
        // Interval between session polls while the active-liveness webview is open.
        private const val ACTIVE_LIVENESS_WATCHDOG_INTERVAL_MS = 3_000L
    }
}
