package me.didit.sdk.ui.flow

import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import me.didit.sdk.DiditSdk
import me.didit.sdk.SessionData
import me.didit.sdk.VerificationError
import me.didit.sdk.VerificationResult
import me.didit.sdk.VerificationStatus
import me.didit.sdk.core.localization.CopyOverrides
import me.didit.sdk.core.localization.SupportedLanguage
import me.didit.sdk.core.network.EventService
import me.didit.sdk.core.network.SessionStatusMonitor
import me.didit.sdk.core.network.StepRecovery
import me.didit.sdk.core.state.FeatureTrackingState
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep
import me.didit.sdk.models.SessionEventType
import me.didit.sdk.models.SessionStatus
import me.didit.sdk.models.session.CompletionDisplayMode
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Central coordinator for the verification flow.
 *
 * Manages navigation state and feature progress based on session step data.
 * The initial feature index is derived from the session's current step —
 * see [initializeFromSessionState].
 */
internal class VerificationCoordinator : ViewModel() {

    // Flow state
    private val _flowState = MutableStateFlow<FlowState>(FlowState.Start)
    val flowState: StateFlow<FlowState> = _flowState.asStateFlow()

    // API step tracking
    private val _currentApiStep = MutableStateFlow(SessionCurrentStep.OCR)
    val currentApiStep: StateFlow<SessionCurrentStep> = _currentApiStep.asStateFlow()

    // Feature list and progress
    private val _features = MutableStateFlow<List<FeatureType>>(emptyList())
    val features: StateFlow<List<FeatureType>> = _features.asStateFlow()

    private val _currentFeatureIndex = MutableStateFlow(0)
    val currentFeatureIndex: StateFlow<Int> = _currentFeatureIndex.asStateFlow()

    // Session status
    private val _sessionStatus = MutableStateFlow(SessionStatus.IN_PROGRESS)
    val sessionStatus: StateFlow<SessionStatus> = _sessionStatus.asStateFlow()

    // Completion behavior from white label
    private val _completionDisplayMode = MutableStateFlow(CompletionDisplayMode.DECISION)
    val completionDisplayMode: StateFlow<CompletionDisplayMode> = _completionDisplayMode.asStateFlow()

    // Error state
    private val _errorConfig = MutableStateFlow<ErrorConfig?>(null)
    val errorConfig: StateFlow<ErrorConfig?> = _errorConfig.asStateFlow()

    // Completion state
    private val _isComplete = MutableStateFlow(false)
    val isComplete: StateFlow<Boolean> = _isComplete.asStateFlow()

    private val _result = MutableStateFlow<VerificationResult?>(null)
    val result: StateFlow<VerificationResult?> = _result.asStateFlow()

    // Whether the start screen has been shown
    private val _startScreenShown = MutableStateFlow(false)
    val startScreenShown: StateFlow<Boolean> = _startScreenShown.asStateFlow()

    // Background processing state
    private val _isBackendProcessing = MutableStateFlow(false)
    val isBackendProcessing: StateFlow<Boolean> = _isBackendProcessing.asStateFlow()

    // Internal tracking
    private var pendingApiStep: SessionCurrentStep? = null
    private var stepCounter = 0

    // Background processing monitor
    private val sessionStatusMonitor = SessionStatusMonitor()
    private var backendProcessingStep: String? = null
    private var backendProcessingFlowState: FlowState? = null
    private var backendProcessingWatchdog: Job? = null

    init {
        initializeFromSessionState()

        // Cancel backend processing overlay if the flow moves to a different state
        // while processing is active
        viewModelScope.launch {
            // The flow state captured when the overlay went up is compared by equality. Any
            // different state clears the overlay, and every Step carries a fresh stepCounter, so
            // even a second navigation to the same step counts as a move.
            _flowState.collect { newState ->
                if (_isBackendProcessing.value && newState != backendProcessingFlowState) {
                    resetBackendProcessing()
                }
            }
        }
    }

    /**
     * Progress percentage based on features.
     * Current feature contributes half its share (in-progress) plus whole shares for completed.
     */
    val progressPercentage: Float
        get() = if (_features.value.isEmpty()) 0f
        else {
            // For example, with 4 features and index 1, share is 0.25 and progress is 0.25 + 0.125
            // = 0.375.
            val share = 1f / _features.value.size
            _currentFeatureIndex.value * share + share / 2f
        }

    /**
     * Check if a feature has been completed.
     */
    fun isFeatureCompleted(feature: FeatureType): Boolean {
        val index = _features.value.indexOf(feature)
        // Features before the current index count as done. A feature missing from the list is
        // never completed.
        return index >= 0 && index < _currentFeatureIndex.value
    }

    /**
     * Check if a feature is the current one in progress.
     */
    fun isCurrentFeature(feature: FeatureType): Boolean {
        val currentIndex = _currentFeatureIndex.value
        // The index can equal the list size after FINISHED, so the lookup is guarded.
        if (currentIndex >= _features.value.size) return false
        return _features.value[currentIndex] == feature
    }

    private fun initializeFromSessionState() {
        val sessionData = DiditSdk.getSessionStepData()

        if (sessionData == null) {
            if (SdkLogger.isEnabled) Log.w("DiditSDK", "[Coordinator] No session data available")
            // pendingApiStep stays null here, so proceedFromStart falls back to the default
            // current API step of OCR.
            _flowState.value = FlowState.Start
            return
        }

        if (SdkLogger.isEnabled) Log.i("DiditSDK", "[Coordinator] Initializing from session: step=${sessionData.currentStep}, status=${sessionData.status}")

        // Start background status monitor
        startBackendMonitor()

        // Parse features
        _features.value = FeatureType.parseFeatures(sessionData.features)
        if (SdkLogger.isEnabled) Log.d("DiditSDK", "[Coordinator] Parsed features: ${_features.value.map { it.label }}")

        // Track current API step
        _currentApiStep.value = sessionData.currentStep

        // Derive the feature index from the current API step.
        updateFeatureIndex(sessionData.currentStep)

        // Apply white label from session data
        ThemeManager.applyWhiteLabel(sessionData.whiteLabel)

        // Store completion display mode from white label
        _completionDisplayMode.value = sessionData.whiteLabel?.completionDisplayMode
            ?: CompletionDisplayMode.DECISION

        // Apply copy overrides from white label
        CopyOverrides.apply(
            sessionData.whiteLabel?.copyOverrides,
            DiditSdk.configuration?.languageLocale ?: SupportedLanguage.fromDeviceLocale(),
            sessionData.whiteLabel?.appName,
            sessionData.features
        )

        // Check if session is expired
        if (sessionData.status.isExpired) {
            if (SdkLogger.isEnabled) Log.w("DiditSDK", "[Coordinator] Session is expired")
            _errorConfig.value = ErrorConfig.SESSION_EXPIRED
            _flowState.value = FlowState.Error
            return
        }

        // Check if session is finished but awaiting users (KYB flow)
        // Route to the key people step
        if (sessionData.currentStep == SessionCurrentStep.FINISHED) {
            val hasPending = !sessionData.keyPeoplePending.isNullOrEmpty()
            val isAwaitingUsers = sessionData.status == SessionStatus.AWAITING_USER

            if (isAwaitingUsers || hasPending) {
                if (SdkLogger.isEnabled) Log.i("DiditSDK", "[Coordinator] Session is awaiting users, routing to KYB")
                // stepCounter increments on every Step emission, so two navigations to the same
                // step carry different counters.
                _flowState.value = FlowState.Step(SessionCurrentStep.KYB_KEY_PEOPLE, stepCounter++)
                _startScreenShown.value = true
                return
            }
        }

        // Session is final OR at the `FINISHED` / a backend-only step
        // (no user-facing step left to render; show the terminal screen instead).
        if (sessionData.status.isFinal ||
            sessionData.currentStep == SessionCurrentStep.FINISHED ||
            sessionData.currentStep.isBackendOnly) {
            if (SdkLogger.isEnabled) Log.i("DiditSDK", "[Coordinator] Session is in final state: ${sessionData.status}")
            _sessionStatus.value = sessionData.status
            _flowState.value = FlowState.Done
            return
        }

        // Check if session is resubmitted with reasons — show resubmit info screen
        if (sessionData.status == SessionStatus.RESUBMITTED) {
            val reasons = sessionData.resubmitReasons
            if (!reasons.isNullOrEmpty()) {
                if (SdkLogger.isEnabled) Log.i("DiditSDK", "[Coordinator] Session is resubmitted, showing resubmit info")
                // pendingApiStep keeps the step across ResubmitInfo and Start until
                // proceedFromStart navigates to it and clears it.
                pendingApiStep = sessionData.currentStep
                _flowState.value = FlowState.ResubmitInfo
                return
            }
        }

        // Check if white label says to skip welcome screen
        if (ThemeManager.skipWelcomeScreen) {
            if (SdkLogger.isEnabled) Log.i("DiditSDK", "[Coordinator] Skipping start screen, going to ${sessionData.currentStep}")
            // This path skips the transition-screen check and leaves pendingApiStep unset.
            _flowState.value = FlowState.Step(sessionData.currentStep, stepCounter++)
            _startScreenShown.value = true
            return
        }

        // Otherwise, start at Start screen → navigate to current API step
        _flowState.value = FlowState.Start
        pendingApiStep = sessionData.currentStep
    }

    /**
     * Proceed from resubmit info to the normal start screen.
     */
    fun proceedFromResubmitInfo() {
        if (SdkLogger.isEnabled) Log.i("DiditSDK", "[Coordinator] Proceeding from resubmit info to start")
        if (pendingApiStep == null) {
            pendingApiStep = _currentApiStep.value
        }
        _flowState.value = FlowState.Start
    }

    /**
     * Proceed from start screen to first step.
     */
    fun proceedFromStart() {
        _startScreenShown.value = true
        val apiStep = pendingApiStep ?: _currentApiStep.value
        // Used once: a later return to Start (retry) goes on from the step the flow has reached.
        pendingApiStep = null

        _currentApiStep.value = apiStep
        if (SdkLogger.isEnabled) Log.i("DiditSDK", "[Coordinator] Proceeding from start to step: $apiStep")

        navigateToStepWithTransitionCheck(apiStep)
    }

    /**
     * Navigate to a step, showing a transition screen first if required.
     */
    private fun navigateToStepWithTransitionCheck(step: SessionCurrentStep) {
        if (FeatureTrackingState.shouldShowTransitionScreen(step)) {
            val instanceNumber = FeatureTrackingState.getUpcomingInstanceNumber(step)
            if (SdkLogger.isEnabled) Log.i("DiditSDK", "[Coordinator] Showing transition screen for $step (instance $instanceNumber)")
            _flowState.value = FlowState.Transition(step, instanceNumber)
        } else {
            _flowState.value = FlowState.Step(step, stepCounter++)
        }
    }

    /**
     * Proceed from the transition screen to the step.
     */
    fun proceedFromTransition(step: SessionCurrentStep) {
        FeatureTrackingState.acknowledgeTransition(step)
        if (SdkLogger.isEnabled) Log.i("DiditSDK", "[Coordinator] Proceeding from transition to step: $step")
        _flowState.value = FlowState.Step(step, stepCounter++)
    }

    /**
     * Handle step completion from a feature screen.
     */
    fun handleStepComplete(nextStep: SessionCurrentStep) {
        val currentApi = _currentApiStep.value
        // Face-family processing skips the completion count and the step_changed event here. Both
        // happen later, once the backend settles.
        if (nextStep.isFaceFamilyProcessing && currentApi.isFaceStep) {
            handleFaceFamilyProcessing(nextStep)
            return
        }

        // The count is credited to the step being left, so it must run before _currentApiStep is
        // overwritten.
        FeatureTrackingState.incrementCompleted(currentApi)

        // Track step_changed event when the returned step differs from the current one
        if (nextStep != currentApi) {
            val sessionData = DiditSdk.getSessionStepData()
            // Without session data the event is sent with an empty session id.
            val sessionId = sessionData?.sessionId ?: ""
            EventService.sendEvent(
                SessionEventType.STEP_CHANGED,
                SessionEventComponent.PRIMARY_BUTTON,
                SessionEventStep.START_KYC,
                mapOf("step" to nextStep.value, "previousStep" to currentApi.value, "sessionId" to sessionId)
            )
        }

        _currentApiStep.value = nextStep
        updateFeatureIndex(nextStep)

        if (SdkLogger.isEnabled) Log.i("DiditSDK", "[Coordinator] Step complete, next step: $nextStep")

        val sessionData = DiditSdk.getSessionStepData()

        // The stored session status decides this route, whatever nextStep is. AWAITING_USER always
        // goes to key people.
        if (sessionData?.status == SessionStatus.AWAITING_USER) {
            if (SdkLogger.isEnabled) Log.i("DiditSDK", "[Coordinator] Awaiting users after step completion, routing to KYB")
            _flowState.value = FlowState.Step(SessionCurrentStep.KYB_KEY_PEOPLE, stepCounter++)
            return
        }

        if (nextStep == SessionCurrentStep.FINISHED || nextStep.isBackendOnly) {
            // Without session data the previous status is kept.
            sessionData?.status?.let { _sessionStatus.value = it }
            _flowState.value = FlowState.Done
        } else {
            navigateToStepWithTransitionCheck(nextStep)
        }
    }

    /**
     * Handle a partial NextStepResponse received when a step is submitted.
     * Updates the stored session step data from the response.
     */
    fun handleStepResponse(response: NextStepResponse) {
        // Update session data from the partial response
        DiditSdk.getSessionStepData()?.let { current ->
            DiditSdk.updateSessionStepData(response.applyTo(current))
        }

        val nextStep = response.nextStepEnum
        val currentApi = _currentApiStep.value

        if (nextStep.isFaceFamilyProcessing && currentApi.isFaceStep) {
            handleFaceFamilyProcessing(nextStep)
            return
        }
        _currentApiStep.value = nextStep
        updateFeatureIndex(nextStep)

        val nextSessionStatus = response.status?.let { SessionStatus.fromJsonValue(it) }
        if (SdkLogger.isEnabled) Log.i("DiditSDK", "[Coordinator] Step response, next step: $nextStep, status: $nextSessionStatus")

        // KYB intercept: finished + awaiting user routes to the key people step
        // instead of the decision screen
        if (nextStep == SessionCurrentStep.FINISHED && nextSessionStatus == SessionStatus.AWAITING_USER) {
            _flowState.value = FlowState.Step(SessionCurrentStep.KYB_KEY_PEOPLE, stepCounter++)
            return
        }

        if (nextStep == SessionCurrentStep.FINISHED || nextStep.isBackendOnly) {
            val sessionData = DiditSdk.getSessionStepData()
            // The precedence is the stored session status, then the status in the response, then
            // the current value.
            _sessionStatus.value = sessionData?.status ?: nextSessionStatus ?: _sessionStatus.value
            _flowState.value = FlowState.Done
        } else {
            navigateToStepWithTransitionCheck(nextStep)
        }
    }

    /**
     * Handle KYB step changed event.
     * Updates the coordinator's current API step so handleStepComplete uses the correct baseline.
     */
    fun handleKybStepChanged(kybStep: SessionCurrentStep) {
        _currentApiStep.value = kybStep
        updateFeatureIndex(kybStep)
        if (_isBackendProcessing.value) resetBackendProcessing()
        if (SdkLogger.isEnabled) Log.i("DiditSDK", "[Coordinator] KYB step changed to: ${kybStep.value}")
    }

    /**
     * Face-family processing: records the processing step, raises the backend-processing
     * overlay and waits for the backend to settle on the next step, then completes the
     * step with the settled result.
     */
    private fun handleFaceFamilyProcessing(nextStep: SessionCurrentStep) {
        _currentApiStep.value = nextStep
        updateFeatureIndex(nextStep)

        // This reset has to come first. beginBackendTransition does nothing while the overlay is
        // up, so without the reset a stale captured flow state and watchdog from an earlier
        // overlay would survive.
        if (_isBackendProcessing.value) {
            resetBackendProcessing()
        }
        beginBackendTransition()

        if (SdkLogger.isEnabled) Log.i("DiditSDK", "[Coordinator] Face-family processing (${nextStep.value}), riding backend settle")

        viewModelScope.launch {
            val settledStep = awaitSettledStep()
            // The settled step is FINISHED or a step that is neither backend-only nor face-family
            // processing, so this call never re-enters the face branch. It credits
            // incrementCompleted to the processing step set above, not to the original face step.
            handleStepComplete(settledStep)
        }
    }

    /**
     * Poll [StepRecovery.fetchCurrentStep] once per second, up to 30 attempts, until the
     * backend leaves the face-family processing chain. Returns the concrete next step, or
     * `FINISHED` if the session reached a final status or the attempts ran out.
     */
    private suspend fun awaitSettledStep(): SessionCurrentStep {
        // The worst case is about 30 seconds plus request time. Null responses use up attempts
        // too, and running out of attempts is reported as FINISHED, which leads to the Done
        // screen.
        val maxAttempts = 30
        var attempt = 0
        while (attempt < maxAttempts) {
            val response = StepRecovery.fetchCurrentStep("face_family_backend_settle")
            if (response != null) {
                // A final status ends the wait whatever step the backend reports.
                if (response.status.isFinal) return SessionCurrentStep.FINISHED
                val resolved = response.currentStep
                // Finished, or a real step that isn't another face/transient step → chain settled
                if (resolved == SessionCurrentStep.FINISHED || (!resolved.isBackendOnly && !resolved.isFaceFamilyProcessing)) {
                    return resolved
                }
            }
            delay(1000L)
            attempt++
        }
        return SessionCurrentStep.FINISHED
    }

    /**
     * Update session status.
     */
    fun updateSessionStatus(status: SessionStatus) {
        _sessionStatus.value = status
    }

    private fun updateFeatureIndex(apiStep: SessionCurrentStep) {
        // Steps with no feature, and features absent from this session's list, leave the index
        // unchanged.
        val feature = mapApiStepToFeature(apiStep) ?: return
        val index = _features.value.indexOf(feature)
        if (index >= 0) {
            _currentFeatureIndex.value = index
            if (SdkLogger.isEnabled) Log.d("DiditSDK", "[Coordinator] Feature index updated to $index (${feature.label})")
        } else if (apiStep == SessionCurrentStep.FINISHED) {
            // All steps complete — advance progress to 100%
            _currentFeatureIndex.value = _features.value.size
        }
    }

    /**
     * There is no else branch, so adding a SessionCurrentStep constant fails to compile until it
     * is mapped here.
     */
    private fun mapApiStepToFeature(apiStep: SessionCurrentStep): FeatureType? = when (apiStep) {
        SessionCurrentStep.OCR, SessionCurrentStep.OCR_BACK -> FeatureType.ID_VERIFICATION
        SessionCurrentStep.NFC -> FeatureType.NFC
        SessionCurrentStep.LIVENESS, SessionCurrentStep.FACE, SessionCurrentStep.FACE_MATCH, SessionCurrentStep.AGE_ESTIMATION -> FeatureType.LIVENESS
        SessionCurrentStep.PHONE, SessionCurrentStep.PHONE_VERIFICATION -> FeatureType.PHONE_VERIFICATION
        SessionCurrentStep.EMAIL, SessionCurrentStep.EMAIL_VERIFICATION -> FeatureType.EMAIL_VERIFICATION
        SessionCurrentStep.PROOF_OF_ADDRESS -> FeatureType.PROOF_OF_ADDRESS
        SessionCurrentStep.DOCUMENT_AI -> FeatureType.DOCUMENT_AI
        SessionCurrentStep.QUESTIONNAIRE -> FeatureType.QUESTIONNAIRE
        SessionCurrentStep.KYB_REGISTRY, SessionCurrentStep.KYB_COMPANY_AML -> FeatureType.KYB_REGISTRY
        SessionCurrentStep.KYB_DOCUMENTS -> FeatureType.KYB_DOCUMENTS
        SessionCurrentStep.KYB_KEY_PEOPLE -> FeatureType.KYB_KEY_PEOPLE
        // Terminal/back-end-only steps — no feature, don't move the progress bar.
        SessionCurrentStep.FINISHED, SessionCurrentStep.UNKNOWN,
        SessionCurrentStep.AML, SessionCurrentStep.DATABASE_VALIDATION, SessionCurrentStep.IP_ANALYSIS -> null
    }

    /**
     * Show an error screen.
     */
    fun showError(config: ErrorConfig) {
        if (SdkLogger.isEnabled) Log.e("DiditSDK", "[Coordinator] Showing error: ${config.title}")
        _errorConfig.value = config
        _flowState.value = FlowState.Error
    }

    /**
     * Dismiss error and allow retry.
     */
    fun retry() {
        if (SdkLogger.isEnabled) Log.i("DiditSDK", "[Coordinator] Retrying from error")
        _errorConfig.value = null
        // Retry always returns to the Start screen, not to the step that failed.
        _flowState.value = FlowState.Start
    }

    /**
     * Complete verification flow with a status.
     */
    fun completeVerification(status: SessionStatus = SessionStatus.APPROVED) {
        _sessionStatus.value = status
        _flowState.value = FlowState.Done
    }

    /**
     * Finish verification with success.
     */
    fun finishWithSuccess() {
        val sessionData = buildSessionData()
        if (SdkLogger.isEnabled) Log.i("DiditSDK", "[Coordinator] Finishing with success: ${sessionData.status}")
        _result.value = VerificationResult.Completed(sessionData)
        _isComplete.value = true
    }

    /**
     * Cancel verification.
     */
    fun cancel() {
        val sessionData = buildSessionData()
        if (SdkLogger.isEnabled) Log.i("DiditSDK", "[Coordinator] Verification cancelled")
        _result.value = VerificationResult.Cancelled(sessionData)
        _isComplete.value = true
    }

    /**
     * Finish verification with error.
     */
    fun finishWithError(error: VerificationError) {
        val sessionData = buildSessionData()
        if (SdkLogger.isEnabled) Log.e("DiditSDK", "[Coordinator] Finishing with error: ${error.message}")
        _result.value = VerificationResult.Failed(error, sessionData)
        _isComplete.value = true
    }

    private fun buildSessionData(): SessionData {
        // Only APPROVED and DECLINED are reported as such. Every other status, including
        // IN_PROGRESS, RESUBMITTED and AWAITING_USER, becomes PENDING.
        val status = when (_sessionStatus.value) {
            SessionStatus.APPROVED -> VerificationStatus.APPROVED
            SessionStatus.DECLINED -> VerificationStatus.DECLINED
            else -> VerificationStatus.PENDING
        }
        val sessionData = DiditSdk.getSessionStepData()
        // Without session data the result carries an empty session id.
        return SessionData(
            sessionData?.sessionId ?: "",
            status
        )
    }

    // Start background monitor — called once from initializeFromSessionState().
    private fun startBackendMonitor() {
        sessionStatusMonitor.start { shouldShow, step ->
            handleBackendProcessing(shouldShow, step)
        }
    }

    // Stop background monitor (called from onCleared).
    private fun stopBackendMonitor() {
        sessionStatusMonitor.stop()
        resetBackendProcessing()
    }

    // Show/hide the loading overlay based on the processing state detected by the monitor.
    private fun handleBackendProcessing(shouldShow: Boolean, step: String?) {
        // Only the first "show" raises the overlay. Repeated shows keep the step and flow state
        // captured the first time.
        if (shouldShow && !_isBackendProcessing.value) {
            backendProcessingStep = step
            backendProcessingFlowState = _flowState.value
            _isBackendProcessing.value = true
            startBackendProcessingWatchdog()
        } else if (!shouldShow && _isBackendProcessing.value && backendProcessingStep != null) {
            // Only react to monitor data relevant to our step — ignore unrelated status events
            if (step != null && step != _currentApiStep.value.value) return
            resetBackendProcessing()
        }
    }

    // Start a watchdog that polls StepRecovery.fetchCurrentStep to detect a stuck overlay.
    private fun startBackendProcessingWatchdog() {
        // At most one watchdog runs at a time. It keeps polling every 3 seconds until the backend
        // reports the current step or FINISHED, the overlay is cleared elsewhere, or
        // viewModelScope is cancelled.
        backendProcessingWatchdog?.cancel()
        backendProcessingWatchdog = viewModelScope.launch {
            if (!_isBackendProcessing.value) return@launch

            // The first watchdog poll waits 3 seconds, giving the monitor time to clear the
            // overlay itself.
            delay(3_000) // 3 seconds

            while (true) {
                val response = StepRecovery.fetchCurrentStep("backend_processing_watchdog")
                if (response != null) {
                    val actualStep = response.currentStep
                    // Reset once the backend reports a user-facing step that is the current one or finished
                    if (!actualStep.isBackendOnly) {
                        if (actualStep == _currentApiStep.value || actualStep == SessionCurrentStep.FINISHED) {
                            resetBackendProcessing()
                            break
                        }
                    }
                }

                // resetBackendProcessing from another path also cancels this job, so this check
                // covers a reset that lands between polls.
                if (!_isBackendProcessing.value) break
                delay(3_000) // poll every 3 seconds
            }
        }
    }

    /**
     * Raise the backend-processing overlay without changing navigation.
     *
     * Only `isBackendProcessing` is set; the current step stays rendered. Does nothing if
     * the overlay is already up.
     */
    fun beginBackendTransition() {
        // The step is left null so the monitor can never clear this overlay, because
        // handleBackendProcessing only resets when backendProcessingStep is non-null. It is
        // cleared by a flow state change, a KYB step change or resetBackendProcessing. No watchdog
        // runs for it either.
        if (_isBackendProcessing.value) return
        // No watchdog is started here.
        backendProcessingStep = null
        // The current flow state is captured so the collector in init clears the overlay once
        // navigation moves on.
        backendProcessingFlowState = _flowState.value
        _isBackendProcessing.value = true
    }

    // Reset backend processing overlay and cancel any running watchdog task.
    fun resetBackendProcessing() {
        backendProcessingWatchdog?.cancel()
        backendProcessingWatchdog = null
        backendProcessingStep = null
        backendProcessingFlowState = null
        _isBackendProcessing.value = false
    }

    override fun onCleared() {
        super.onCleared()
        if (SdkLogger.isEnabled) Log.d("DiditSDK", "[Coordinator] ViewModel cleared")
        // Stopping the monitor also clears the overlay and cancels any watchdog.
        // FeatureTrackingState is reset here because its counts outlive this instance.
        stopBackendMonitor()
        FeatureTrackingState.reset()
    }
}
