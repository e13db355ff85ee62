package me.didit.sdk.features.phone

import android.content.Context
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
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.core.utils.DeviceIdentifier
import me.didit.sdk.core.utils.GeolocationManager
import me.didit.sdk.core.utils.PhoneValidator
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep
import me.didit.sdk.models.session.PhoneAllowedChannels
import me.didit.sdk.models.session.PhoneChannel
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.models.session.SessionStepData

/**
 * Phone verification coordinator
 * Manages phone input → OTP send → OTP verify flow
 * Channel picker (WhatsApp/SMS), auto-detect country, pre-filled phone,
 * dynamic code size, geolocation country detection
 */
class PhoneCoordinator {

    // Current form values
    private val _phoneNumber = MutableStateFlow("")
    val phoneNumber: StateFlow<String> = _phoneNumber.asStateFlow()

    /**
     * US / "1" is the starting country until a prefill, geolocation or manual pick replaces it.
     */
    private val _countryCallingCode = MutableStateFlow("1")
    val countryCallingCode: StateFlow<String> = _countryCallingCode.asStateFlow()

    private val _countryAlpha2Code = MutableStateFlow("US")
    val countryAlpha2Code: StateFlow<String> = _countryAlpha2Code.asStateFlow()

    // ====================== Channel picker ======================

    private val _selectedChannel = MutableStateFlow(PhoneChannel.SMS)
    val selectedChannel: StateFlow<PhoneChannel> = _selectedChannel.asStateFlow()

    private val _availableChannels = MutableStateFlow(listOf(PhoneChannel.SMS))
    val availableChannels: StateFlow<List<PhoneChannel>> = _availableChannels.asStateFlow()

    // UI state
    private val _showOTPInput = MutableStateFlow(false)
    val showOTPInput: StateFlow<Boolean> = _showOTPInput.asStateFlow()

    private val _codeSize = MutableStateFlow(6)
    val codeSize: StateFlow<Int> = _codeSize.asStateFlow()

    private val _sendAttempt = MutableStateFlow(0)
    val sendAttempt: StateFlow<Int> = _sendAttempt.asStateFlow()

    private val _isSendingCode = MutableStateFlow(false)
    val isSendingCode: StateFlow<Boolean> = _isSendingCode.asStateFlow()

    private val _isVerifyingCode = MutableStateFlow(false)
    val isVerifyingCode: StateFlow<Boolean> = _isVerifyingCode.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    // Countdown timer for resend button (60 seconds)
    private val _countdown = MutableStateFlow(0)
    val countdown: StateFlow<Int> = _countdown.asStateFlow()

    private val _canResend = MutableStateFlow(true)
    val canResend: StateFlow<Boolean> = _canResend.asStateFlow()

    private var countdownJob: Job? = null

    // Pre-filled phone
    private val _isPhonePreFilled = MutableStateFlow(false)
    val isPhonePreFilled: StateFlow<Boolean> = _isPhonePreFilled.asStateFlow()

    // Whether user manually selected a country (skip geo detection)
    private var userSelectedCountry = false

    // Coroutine scope tied to this coordinator's lifetime
    private val scope = CoroutineScope(Dispatchers.Main + Job())

    // Callbacks
    var onComplete: ((SessionCurrentStep) -> Unit)? = null

    /**
     * Full API response callback.
     * When set, called instead of onComplete with the full NextStepResponse.
     */
    var onResponse: ((NextStepResponse) -> Unit)? = null

    /**
     * Initialize from session data.
     * Parses pre-filled phone, resolves channels from Session API,
     * and auto-detects country via geolocation.
     */
    fun start() {
        // Session data is read once here. The geolocation coroutine keeps using this
        // allowedChannels snapshot.
        val sessionData = DiditSdk.getSessionStepData()
        val allowedChannels = sessionData?.phoneAllowedChannels

        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[PhoneCoordinator] start() - sessionData: ${sessionData != null}, " +
                    "phoneAllowedChannels: ${allowedChannels != null}, " +
                    "countryCount: ${allowedChannels?.countryCount ?: 0}")
        }

        // Auto-detect country via geolocation (async, non-blocking)
        scope.launch {
            val detectedCountry = withContext(Dispatchers.IO) {
                GeolocationManager.detectCountry()
            }
            // Geolocation is read when detection returns, not when start() ran. A country the user
            // picked by then, or any phone number already present (prefilled or typed), takes
            // priority and the detected country is dropped.
            if (detectedCountry != null && !userSelectedCountry && _phoneNumber.value.isEmpty()) {
                val upper = detectedCountry.uppercase()
                // Only apply if country is in allowed list (or no restrictions)
                if (allowedChannels == null || allowedChannels.isCountryAllowed(upper)) {
                    // applyCountry also re-resolves channels, so the selected channel may change
                    // when detection lands.
                    applyCountry(upper, allowedChannels)
                }
            }
        }

        // Pre-fill phone if provided by session
        val phoneNumber = sessionData?.phoneNumber
        if (!phoneNumber.isNullOrEmpty()) {
            parsePrefilledPhone(phoneNumber, allowedChannels)
        }

        // Resolve initial channels
        updateAvailableChannels(allowedChannels)

        // Restore the resend countdown from the saved timestamp
        restoreCountdown()
    }

    /**
     * Parse pre-filled phone number and set country code + dial code.
     */
    private fun parsePrefilledPhone(phone: String, allowedChannels: PhoneAllowedChannels?) {
        // Parse E.164 format (e.g., "+14155551234")
        if (phone.startsWith("+")) {
            val digits = phone.drop(1) // Remove "+"
            // Try to match known country calling codes (shortest match first)
            for (len in 1..3) {
                // Requires at least one digit after the code, so the national number is never
                // empty. If nothing matches, or there is no leading "+", the default country and
                // an empty number stay as they were.
                if (digits.length > len) {
                    val possibleCode = digits.take(len)
                    val alpha2 = CountryUtils.callingCodeToAlpha2(possibleCode)
                    if (alpha2 != null) {
                        _countryCallingCode.value = possibleCode
                        _countryAlpha2Code.value = alpha2
                        _phoneNumber.value = digits.drop(len)
                        _isPhonePreFilled.value = true

                        // Update channels for this country
                        updateAvailableChannels(allowedChannels)

                        if (SdkLogger.isEnabled) {
                            Log.i("DiditSDK", "[PhoneCoordinator] Pre-filled phone: +$possibleCode ${digits.drop(len)}")
                        }
                        return
                    }
                }
            }
        }
    }

    /**
     * Apply a country selection and update available channels.
     */
    private fun applyCountry(alpha2: String, allowedChannels: PhoneAllowedChannels?) {
        _countryAlpha2Code.value = alpha2

        val callingCode = CountryUtils.alpha2ToCallingCode(alpha2)
        // An alpha-2 code with no known calling code keeps its alpha-2 value but gets "1". The two
        // flows can then disagree.
        _countryCallingCode.value = callingCode ?: "1"

        updateAvailableChannels(allowedChannels)
    }

    /**
     * Update available channels based on selected country and session data.
     */
    private fun updateAvailableChannels(allowedChannels: PhoneAllowedChannels?) {
        if (allowedChannels != null) {
            // Channels and the default channel are both resolved for the current country. A manual
            // channel choice is overwritten on every country change.
            _availableChannels.value = allowedChannels.channels(_countryAlpha2Code.value)
            _selectedChannel.value = allowedChannels.defaultChannel(_countryAlpha2Code.value)
        } else {
            // Default: show WhatsApp + SMS for all countries
            _availableChannels.value = listOf(PhoneChannel.WHATSAPP, PhoneChannel.SMS)
            _selectedChannel.value = PhoneChannel.WHATSAPP
        }

        // Ensure selected channel is still available
        if (_selectedChannel.value !in _availableChannels.value) {
            _selectedChannel.value = _availableChannels.value.firstOrNull() ?: PhoneChannel.SMS
        }
    }

    /**
     * Update phone number
     */
    fun updatePhoneNumber(phone: String) {
        _phoneNumber.value = phone
        _errorMessage.value = null
    }

    /**
     * Update country code.
     * Marks that user manually selected country (skip future geo detection).
     */
    fun selectCountry(alpha2: String) {
        // Set before applying, so geolocation finishing later cannot override a manual pick.
        userSelectedCountry = true
        val sessionData = DiditSdk.getSessionStepData()
        val allowedChannels = sessionData?.phoneAllowedChannels
        applyCountry(alpha2, allowedChannels)
    }

    /**
     * Update selected channel
     */
    fun selectChannel(channel: PhoneChannel) {
        _selectedChannel.value = channel
    }

    /**
     * Check if phone number is valid for the current country
     */
    fun isValidPhone(): Boolean {
        return PhoneValidator.validate(_phoneNumber.value, _countryCallingCode.value)
    }

    /**
     * Send verification code via selected channel.
     * @param isResend If true, tracks as secondary button with "Resend" button_text
     */
    fun sendCode(isResend: Boolean = false) {
        if (_phoneNumber.value.isEmpty()) return
        if (_isSendingCode.value) return
        _isSendingCode.value = true

        scope.launch {
            _errorMessage.value = null
            // Counted before the token and context checks, so attempts that never reach the API
            // are still counted.
            _sendAttempt.value++

            // Track button click
            EventService.buttonClicked(
                component = if (isResend) SessionEventComponent.SECONDARY_BUTTON else SessionEventComponent.PRIMARY_BUTTON,
                step = SessionEventStep.PHONE_ENTER_CODE,
                buttonText = if (isResend) "Resend" else "Send code"
            )

            val sessionToken = ApiClient.getSessionToken()
            if (sessionToken == null) {
                // This literal is not localised, unlike the forbidden-response message in
                // handleError.
                _errorMessage.value = "Session expired"
                _isSendingCode.value = false
                return@launch
            }

            // Get device ID
            val context = DiditSdk.getApplicationContext() ?: run {
                _isSendingCode.value = false
                return@launch
            }
            val deviceId = DeviceIdentifier.getDeviceId(context)

            // Get language configuration
            val lang = DiditSdk.getLanguageCode()

            // Format phone for API (E.164)
            val fullNumber = PhoneValidator.formatForAPI(_phoneNumber.value, _countryCallingCode.value)

            // The selected channel is read when the request is built. A change made after tapping
            // send does not affect this request.
            val result = withContext(Dispatchers.IO) {
                VerificationApi.phoneVerify(
                    sessionToken = sessionToken,
                    phoneNumber = fullNumber,
                    locale = lang,
                    preferredChannel = _selectedChannel.value.value,
                    deviceId = deviceId
                )
            }

            // When no code was sent and there is no next step, neither branch runs. Only the
            // sending flag is reset below.
            result.onSuccess { response ->
                if (response.isCodeSent) {
                    // Show OTP input screen (use codeSize from API)
                    _codeSize.value = response.codeSize ?: 6
                    _showOTPInput.value = true
                    startCountdownTimer()
                    // Save timestamp so the countdown can be restored
                    saveCountdownTimestamp()

                    if (SdkLogger.isEnabled) {
                        Log.i("DiditSDK", "[PhoneCoordinator] Code sent via ${_selectedChannel.value.displayName}, codeSize=${_codeSize.value}")
                    }
                } else if (response.nextStep != null) {
                    // Phone already verified in this session - move to next step
                    val nextStep = SessionCurrentStep.from(response.nextStep)
                    if (SdkLogger.isEnabled) {
                        Log.i("DiditSDK", "[PhoneCoordinator] Already verified, next step: $nextStep")
                    }
                    // Only onComplete is called on this path. onResponse is not used for an
                    // already-verified phone.
                    onComplete?.invoke(nextStep)
                }
            }
            result.onFailure { error ->
                handlePostFailure(error, "phone_verify")
            }

            _isSendingCode.value = false
        }
    }

    /**
     * Verify the code (its length must match codeSize)
     */
    fun verifyCode(code: String) {
        // Codes of the wrong length, and taps while a check is in flight, are ignored with no
        // error shown.
        if (code.length != _codeSize.value || _isVerifyingCode.value) return
        _isVerifyingCode.value = true

        scope.launch {
            _errorMessage.value = null

            // Track verify button click
            EventService.buttonClicked(
                component = SessionEventComponent.PRIMARY_BUTTON,
                step = SessionEventStep.PHONE_VERIFY_CODE,
                buttonText = "Verify"
            )

            val sessionToken = ApiClient.getSessionToken()
            if (sessionToken == null) {
                _errorMessage.value = "Session expired"
                _isVerifyingCode.value = false
                return@launch
            }

            // Get device ID
            val context = DiditSdk.getApplicationContext() ?: run {
                _isVerifyingCode.value = false
                return@launch
            }
            val deviceId = DeviceIdentifier.getDeviceId(context)

            // Get language configuration
            val lang = DiditSdk.getLanguageCode()

            // Format phone for API
            val fullNumber = PhoneValidator.formatForAPI(_phoneNumber.value, _countryCallingCode.value)

            val result = withContext(Dispatchers.IO) {
                VerificationApi.phoneVerifyCheck(
                    sessionToken = sessionToken,
                    phoneNumber = fullNumber,
                    code = code,
                    locale = lang,
                    deviceId = deviceId
                )
            }

            result.onSuccess { response ->
                val nextStep = response.nextStepEnum
                if (SdkLogger.isEnabled) {
                    Log.i("DiditSDK", "[PhoneCoordinator] Code verified, next step: $nextStep")
                }
                // Clear the countdown timestamp - verification done, no resend needed
                clearCountdownTimestamp()
                // Stops the ticker so the resend state no longer updates once the code is
                // verified.
                countdownJob?.cancel()
                // Prefer onResponse (full context) over onComplete (step only)
                onResponse?.invoke(response) ?: onComplete?.invoke(nextStep)
            }
            result.onFailure { error ->
                if (_showOTPInput.value) {
                    handlePostFailure(error, "phone_verify_check")
                }
            }

            _isVerifyingCode.value = false
        }
    }

    /**
     * Resend verification code (tracked as secondary button click)
     */
    fun resendCode() {
        sendCode(isResend = true)
    }

    /**
     * Go back to phone input
     */
    fun goBackToInput() {
        _showOTPInput.value = false
        _errorMessage.value = null
    }

    /**
     * Dismiss error
     */
    fun dismissError() {
        _errorMessage.value = null
    }

    /**
     * Get formatted phone number for display
     */
    fun formatPhoneForDisplay(): String {
        return PhoneValidator.formatForDisplay(_phoneNumber.value, _countryCallingCode.value)
    }

    /**
     * Start countdown timer for resend-button
     */
    private fun startCountdownTimer(fromSeconds: Int = RESEND_DURATION) {
        _countdown.value = fromSeconds
        _canResend.value = false
        // Restarting always cancels the previous ticker, so two loops never decrement the same
        // counter.
        countdownJob?.cancel()
        countdownJob = scope.launch {
            // Ticks once per second down to 0, then enables resend. If the job is cancelled
            // earlier, canResend stays false.
            while (_countdown.value > 0) {
                delay(1000L)
                _countdown.value -= 1
            }
            _canResend.value = true
        }
    }

    /**
     * Get formatted countdown string
     */
    fun formattedCountdown(): String {
        // Shown as MM:SS, so 75 seconds becomes "01:15".
        val minutes = _countdown.value / 60
        val seconds = _countdown.value % 60
        return "%02d:%02d".format(minutes, seconds)
    }

    // ==================== COUNTDOWN PERSISTENCE ====================

    /**
     * Save the timestamp of when the code was last sent.
     * Called after a successful sendCode() API call.
     */
    private fun saveCountdownTimestamp() {
        try {
            val context = DiditSdk.getApplicationContext() ?: return
            // Save, restore and clear all share this prefs file and key. Renaming either one
            // orphans any stored send time.
            context.getSharedPreferences("didit_sdk_phone", Context.MODE_PRIVATE)
                .edit()
                .putLong(PREFS_KEY_LAST_SEND_TIME, System.currentTimeMillis())
                .apply()
        } catch (_: Exception) { }
    }

    /**
     * Restore the countdown from the saved timestamp on start.
     */
    private fun restoreCountdown() {
        try {
            val context = DiditSdk.getApplicationContext() ?: return
            val prefs = context.getSharedPreferences("didit_sdk_phone", Context.MODE_PRIVATE)
            val lastSentTime = prefs.getLong(PREFS_KEY_LAST_SEND_TIME, 0L)
            // A stored 0 (the getLong default) means no send was recorded, so no countdown is
            // restored.
            if (lastSentTime <= 0) return // No previous timestamp

            // Whole seconds since the last send. If the code was sent 45 s ago, remaining is 60 -
            // 45 = 15 and the timer resumes at 15. A clock set backwards makes elapsed negative,
            // so remaining can exceed RESEND_DURATION.
            val elapsed = (System.currentTimeMillis() - lastSentTime) / 1000
            val remaining = RESEND_DURATION - elapsed.toInt()

            if (remaining > 0) {
                // Start timer with remaining seconds directly
                startCountdownTimer(remaining)
            }
        } catch (_: Exception) { }
    }

    /**
     * Clear the timestamp after verification completes or the step is recovered.
     */
    private fun clearCountdownTimestamp() {
        try {
            val context = DiditSdk.getApplicationContext() ?: return
            context.getSharedPreferences("didit_sdk_phone", Context.MODE_PRIVATE)
                .edit()
                .remove(PREFS_KEY_LAST_SEND_TIME)
                .apply()
        } catch (_: Exception) { }
    }

    private fun handleError(error: Throwable) {
        val context = DiditSdk.getApplicationContext()
        _errorMessage.value = when (error) {
            is ApiException -> {
                // A forbidden response is reported as an expired session. Other ApiExceptions show
                // their own message.
                if (error.isForbidden) {
                    context?.getString(R.string.verification_error_session_expired) ?: "Session expired"
                } else {
                    error.message
                }
            }
            else -> error.message ?: (context?.getString(R.string.error_unknown) ?: "Unknown error")
        }
    }

    private suspend fun handlePostFailure(error: Throwable, reason: String) {
        // Only failures StepRecovery marks as recoverable trigger a step refresh. All others go
        // straight to the error message.
        if (!StepRecovery.shouldRecoverAfterPostFailure(error)) {
            handleError(error)
            return
        }

        val refreshed = StepRecovery.refreshCurrentStepUntilSuccess(reason)
        // A refreshed step that is still a phone step means no progress was made. In that case the
        // original error is shown rather than re-entering this flow.
        val recoveredStep = refreshed?.currentStep
            ?.takeIf { it != SessionCurrentStep.PHONE && it != SessionCurrentStep.PHONE_VERIFICATION }

        if (recoveredStep != null) {
            // Once the session has moved on, the stored send time is removed. Otherwise a later
            // start() would restore a stale resend countdown.
            clearCountdownTimestamp()
            countdownJob?.cancel()
            onComplete?.invoke(recoveredStep)
            return
        }

        handleError(error)
    }

    /**
     * Cancel all coroutines
     */
    fun cleanup() {
        // The resend ticker and all send, verify and geolocation coroutines launched in scope are
        // cancelled. The scope itself stays usable for a later start().
        countdownJob?.cancel()
        scope.coroutineContext.cancelChildren()
        _isSendingCode.value = false
        _isVerifyingCode.value = false
    }

    companion object {
        private const val PREFS_KEY_LAST_SEND_TIME = "lastSendPhoneCodeAt"
        private const val RESEND_DURATION = 60
    }
}
