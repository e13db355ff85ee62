/*
 * Drives an email verification step and exposes its state (address, whether code entry shows, code
 * length, loading, error, resend countdown) as state flows for a UI to observe. start seeds the
 * address from session step data. sendCode asks the server to email a code and, on success,
 * reveals code entry and starts a resend countdown. verifyCode checks the entered code and passes
 * the result to onResponse or onComplete. Failed requests go through handlePostFailure, which may
 * refresh the session and jump to a later step, otherwise setting an error; all coroutines share
 * one main-thread scope that cleanup cancels.
 */
package me.didit.sdk.features.email

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.core.network.ApiClient
import me.didit.sdk.core.network.ApiException
import me.didit.sdk.core.network.EventService
import me.didit.sdk.core.network.StepRecovery
import me.didit.sdk.core.network.VerificationApi
import me.didit.sdk.core.utils.DeviceIdentifier
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep
import me.didit.sdk.models.session.SessionCurrentStep

class EmailCoordinator {

    private val _email = MutableStateFlow("")
    val email: StateFlow<String> = _email.asStateFlow()

    private val _showOTPInput = MutableStateFlow(false)
    val showOTPInput: StateFlow<Boolean> = _showOTPInput.asStateFlow()

    /**
     * Starts at 6 and is replaced by the server's code length once a code is sent; verifyCode
     * ignores codes of any other length.
     */
    private val _codeSize = MutableStateFlow(6)
    val codeSize: StateFlow<Int> = _codeSize.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    private val _countdown = MutableStateFlow(0)
    val countdown: StateFlow<Int> = _countdown.asStateFlow()

    /**
     * Turns false when a countdown starts and true again only when it reaches zero.
     */
    private val _isResendAllowed = MutableStateFlow(true)
    val isResendAllowed: StateFlow<Boolean> = _isResendAllowed.asStateFlow()

    private val _isEmailPreFilled = MutableStateFlow(false)
    val isEmailPreFilled: StateFlow<Boolean> = _isEmailPreFilled.asStateFlow()

    /**
     * In verifyCode this callback takes precedence: when it is set, onComplete is not called
     * there.
     */
    var onResponse: ((NextStepResponse) -> Unit)? = null
    var onComplete: ((SessionCurrentStep) -> Unit)? = null

    private var countdownJob: Job? = null
    /**
     * The Main dispatcher keeps flow updates and callbacks on the main thread; cleanup cancels
     * only this scope's children, so the scope stays usable afterwards.
     */
    private val scope = CoroutineScope(Dispatchers.Main + Job())

    /**
     * Start the email verification flow — check if email is pre-filled from session.
     */
    fun start() {
        val stepData = DiditSdk.getSessionStepData()
        if (!stepData?.email.isNullOrEmpty() && stepData!!.email!!.length > 4) {
            _email.value = stepData.email!!
            _isEmailPreFilled.value = true

            if (SdkLogger.isEnabled) {
                Log.i("DiditSDK", "[EmailCoordinator] Pre-filled email from session")
            }
        }
    }

    /**
     * Update the email field value.
     */
    fun updateEmail(email: String) {
        _email.value = email
        // Typing clears any shown error.
        _errorMessage.value = null
    }

    /**
     * Validate email format.
     */
    fun isValidEmail(): Boolean {
        val emailRegex = Regex("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,64}")
        return emailRegex.matches(_email.value)
    }

    /**
     * Send verification code to the email address.
     */
    fun sendCode(isResend: Boolean = false) {
        // isLoading is set before the coroutine starts, so a second tap in the same frame is
        // ignored rather than sending two requests.
        if (_email.value.isEmpty() || _isLoading.value) return
        _isLoading.value = true

        scope.launch {
            _errorMessage.value = null

            EventService.buttonClicked(
                if (isResend) SessionEventComponent.SECONDARY_BUTTON else SessionEventComponent.PRIMARY_BUTTON,
                SessionEventStep.EMAIL_ENTER_CODE,
                if (isResend) "Resend" else "Send code"
            )

            // This message is a fixed English string, unlike the localized ones in handleError.
            val token = ApiClient.getSessionToken() ?: run {
                _errorMessage.value = "Session expired"
                _isLoading.value = false
                return@launch
            }

            // Without an application context the request is dropped and no error is shown.
            val context = DiditSdk.getApplicationContext() ?: run {
                _isLoading.value = false
                return@launch
            }
            val deviceId = DeviceIdentifier.getDeviceId(context)
            val langCode = DiditSdk.getLanguageCode()

            // The request runs on the IO dispatcher and returns a Result, whose handlers run back
            // on the main dispatcher.
            withContext(Dispatchers.IO) {
                VerificationApi.emailVerify(token, _email.value, langCode, deviceId)
            }.onSuccess { response ->
                if (response.isCodeSent) {
                    // Falls back to 6 when the server omits the length.
                    _codeSize.value = response.codeSize ?: 6
                    _showOTPInput.value = true
                    startCountdownTimer()
                    if (SdkLogger.isEnabled) {
                        Log.i("DiditSDK", "[EmailCoordinator] Code sent, codeSize=${_codeSize.value}")
                    }
                } else {
                    // Already verified
                    response.nextStep?.let { nextStep ->
                        val step = SessionCurrentStep.from(nextStep)
                        if (SdkLogger.isEnabled) {
                            Log.i("DiditSDK", "[EmailCoordinator] Already verified, next step: $step")
                        }
                        onComplete?.invoke(step)
                    }
                }
            }.onFailure { error ->
                handlePostFailure(error, "email_verify")
            }

            // Reached after either branch, including after onComplete has already moved the flow
            // on.
            _isLoading.value = false
        }
    }

    /**
     * Verify the OTP code entered by the user.
     */
    fun verifyCode(code: String) {
        // With a code length of 6, "12345" is ignored without any error.
        if (code.length != _codeSize.value || _isLoading.value) return
        _isLoading.value = true

        scope.launch {
            _errorMessage.value = null

            EventService.buttonClicked(
                SessionEventComponent.PRIMARY_BUTTON,
                SessionEventStep.EMAIL_VERIFY_CODE,
                "Verify"
            )

            val token = ApiClient.getSessionToken() ?: run {
                _errorMessage.value = "Session expired"
                _isLoading.value = false
                return@launch
            }

            val context = DiditSdk.getApplicationContext() ?: run {
                _isLoading.value = false
                return@launch
            }
            val deviceId = DeviceIdentifier.getDeviceId(context)
            val langCode = DiditSdk.getLanguageCode()

            // A failure is reported only while code entry is still shown; if the user has gone
            // back to the address screen, it is dropped.
            withContext(Dispatchers.IO) {
                VerificationApi.emailVerifyCheck(token, _email.value, code, langCode, deviceId)
            }.onSuccess { response ->
                val nextStep = response.nextStepEnum
                if (SdkLogger.isEnabled) {
                    Log.i("DiditSDK", "[EmailCoordinator] Code verified, next step: $nextStep")
                }
                // The countdown stops because the step is finished.
                countdownJob?.cancel()
                // A set onResponse returns non-null Unit, which skips the elvis; only when
                // onResponse is null does onComplete get the parsed step.
                onResponse?.invoke(response) ?: onComplete?.invoke(nextStep)
            }.onFailure { error ->
                if (_showOTPInput.value) handlePostFailure(error, "email_verify_check")
            }

            _isLoading.value = false
        }
    }

    /**
     * Resend the verification code.
     */
    fun resendCode() {
        sendCode(isResend = true)
    }

    /**
     * Go back to the email input screen (reset state).
     */
    fun goBackToInput() {
        // The countdown keeps running, so resend stays locked until it ends even after returning
        // to the address screen.
        _showOTPInput.value = false
        _errorMessage.value = null
    }

    /**
     * Dismiss the current error message.
     */
    fun dismissError() {
        _errorMessage.value = null
    }

    /**
     * Start the countdown timer for resend.
     */
    private fun startCountdownTimer(seconds: Int = 60) {
        // The default of 60 shows as "01:00" through formattedCountdown.
        _countdown.value = seconds
        _isResendAllowed.value = false

        // Cancelling the previous job stops two loops from decrementing the same counter after a
        // resend.
        countdownJob?.cancel()
        countdownJob = scope.launch {
            // Each pass waits one second and then subtracts one, so 60 takes about 60 seconds to
            // unlock resend.
            while (_countdown.value > 0) {
                delay(1000L)
                _countdown.value -= 1
            }
            _isResendAllowed.value = true
        }
    }

    /**
     * Formatted countdown as MM:SS.
     */
    fun formattedCountdown(): String {
        // For example, 75 seconds gives 1 minute and 15 seconds, formatted "01:15".
        val minutes = _countdown.value / 60
        val seconds = _countdown.value % 60
        return String.format("%02d:%02d", minutes, seconds)
    }

    /**
     * Rules are checked in order: forbidden first, then case-insensitive message words, then
     * status 400. A 400 whose message contains "expired" therefore shows the code-expired text.
     * Without a context, English fallbacks are used.
     */
    private fun handleError(error: Throwable) {
        val context = DiditSdk.getApplicationContext()
        _errorMessage.value = when (error) {
            is ApiException -> when {
                error.isForbidden ->
                    context?.getString(R.string.verification_error_session_expired) ?: "Session expired"
                error.message.orEmpty().lowercase().contains("invalid") ->
                    context?.getString(R.string.email_error_invalid) ?: "Invalid email"
                error.message.orEmpty().lowercase().contains("undeliverable") ->
                    context?.getString(R.string.email_error_undeliverable) ?: "Email undeliverable"
                error.message.orEmpty().lowercase().contains("expired") ->
                    context?.getString(R.string.email_error_code_expired) ?: "Code expired"
                error.statusCode == 400 ->
                    context?.getString(R.string.email_error_code_invalid) ?: "Invalid code"
                else -> error.message
            }
            else -> error.message ?: (context?.getString(R.string.error_unknown) ?: "Unknown error")
        }
    }

    private suspend fun handlePostFailure(error: Throwable, reason: String) {
        // When recovery is not warranted, the error is shown directly.
        if (!StepRecovery.shouldRecoverAfterPostFailure(error)) {
            handleError(error)
            return
        }

        // The reason string labels which request failed while the current step is fetched again.
        val refreshed = StepRecovery.refreshCurrentStepUntilSuccess(reason)
        val step = refreshed?.currentStep
            ?.takeIf { it != SessionCurrentStep.EMAIL && it != SessionCurrentStep.EMAIL_VERIFICATION }
        if (step != null) {
            // The timer stops before control passes to the next step.
            countdownJob?.cancel()
            onComplete?.invoke(step)
        } else {
            handleError(error)
        }
    }

    /**
     * Stops the resend timer and every send or verify request still running.
     */
    fun cleanup() {
        countdownJob?.cancel()
        scope.coroutineContext.cancelChildren()
        // Cancelled requests never reach their own loading reset, so it is cleared here.
        _isLoading.value = false
    }
}
