package me.didit.sdk

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import me.didit.sdk.core.localization.CopyOverrides
import me.didit.sdk.core.localization.SupportedLanguage
import me.didit.sdk.core.network.ApiClient
import me.didit.sdk.core.network.ApiConfig
import me.didit.sdk.core.network.EventService
import me.didit.sdk.core.network.VerificationApiService
import me.didit.sdk.core.state.FeatureTrackingState
import me.didit.sdk.core.utils.DeviceIdentifier
import me.didit.sdk.core.utils.GeolocationManager
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.core.wallet.WalletOwnershipLauncherLoader
import me.didit.sdk.features.sandbox.SandboxCatalogRepository
import me.didit.sdk.models.SessionCreationPayload
import me.didit.sdk.models.session.SessionStepData
import me.didit.sdk.models.session.SessionStepRaw
import me.didit.sdk.transactions.DiditTransactionOptions
import me.didit.sdk.transactions.DiditTransactionPayload
import me.didit.sdk.transactions.DiditTransactionResult
import me.didit.sdk.transactions.TransactionActionLauncher
import me.didit.sdk.transactions.TransactionApi
import me.didit.sdk.ui.VerificationActivity
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

import com.google.gson.JsonParser

/**
 * Main singleton facade for the Didit Identity Verification SDK.
 *
 * ## Quick Start
 * ```kotlin
 * // 1. Initialize the SDK
 * DiditSdk.initialize(context)
 *
 * // 2. Start verification with a session token (configuration is optional)
 * DiditSdk.startVerification(token, Configuration.DEFAULT) { result ->
 *     when (result) {
 *         is VerificationResult.Completed -> { }
 *         is VerificationResult.Cancelled -> { }
 *         is VerificationResult.Failed -> { }
 *     }
 * }
 * ```
 *
 * @see Configuration
 * @see VerificationResult
 * @see DiditSdkState
 */
object DiditSdk {

    private const val TAG = "DiditSDK"

    // ============================================
    // DEPRECATED - Kept for compatibility
    // ============================================

    /**
     * Returns a placeholder message.
     * @deprecated Use [startVerification] instead.
     */
    @Deprecated(
        message = "Use startVerification() instead",
        replaceWith = ReplaceWith("startVerification(token, configuration, onResult)")
    )
    fun getMessage(): String = "Hello from Didit SDK v1.0"

    // ============================================
    // STATE (Internal)
    // ============================================

    private val _state = MutableStateFlow<DiditSdkState>(DiditSdkState.Idle)

    /**
     * Current SDK state as a StateFlow.
     * Observe this to react to state changes (Loading, Ready, Error, etc.)
     */
    val state: StateFlow<DiditSdkState> = _state.asStateFlow()

    // ============================================
    // CONFIGURATION
    // ============================================

    /**
     * SDK configuration options.
     * Set by [startVerification].
     */
    var configuration: Configuration? = null
        private set

    /**
     * Current session token from the backend.
     * Passed to [ApiClient] for API authentication.
     */
    var sessionToken: String? = null
        private set

    /**
     * Session step data from the backend.
     * Contains all session info, features, and verification status.
     */
    private var sessionStepData: SessionStepData? = null

    /**
     * Selected document country for manual document type selection flows
     */
    private var selectedDocumentCountry: String? = null

    /**
     * Internal API service instance
     */
    private var apiService: VerificationApiService? = null

    /**
     * Application context, stored during initialize().
     */
    private var applicationContext: Context? = null

    /**
     * Callback for verification completion
     */
    private var onComplete: ((VerificationResult) -> Unit)? = null

    /**
     * Whether the SDK has been initialized
     */
    var isInitialized: Boolean = false
        private set

    // ============================================
    // COROUTINE SCOPE
    // ============================================

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // ============================================
    // PUBLIC API
    // ============================================

    /**
     * Start verification from a session fixture.
     * Unavailable in release builds; always throws [IllegalStateException].
     */
    internal fun startVerificationFromDebugFixture(
        raw: SessionStepRaw,
        configuration: Configuration?,
        apiBaseUrl: String? = null,
        onResult: (VerificationResult) -> Unit
    ) {
        error("Session fixture injection is unavailable in release builds")
    }

    /**
     * Initialize the SDK with application context.
     * Call this once in your Application's onCreate() or Activity.onCreate().
     *
     * @param context Application context
     */
    fun initialize(context: Context) {
        // A second call is ignored, so the context, API service and geolocation setup from the
        // first call stay in place.
        if (isInitialized) {
            if (SdkLogger.isEnabled) {
                Log.w(TAG, "DiditSdk already initialized")
            }
            return
        }

        // Store application context for Activity-independent access
        applicationContext = context.applicationContext

        // Initialize API client and service
        ApiClient.initialize(context.applicationContext)
        // ApiClient must be initialized before the service is created from it.
        apiService = ApiClient.createService(VerificationApiService::class.java)

        // Initialize geolocation manager
        GeolocationManager.initialize(context.applicationContext)

        // Set only after every setup step has run; if one of them throws, the flag stays false and
        // a later call retries the whole setup.
        isInitialized = true
        if (SdkLogger.isEnabled) {
            Log.i(TAG, "DiditSdk initialized")
        }
    }

    /**
     * Start identity verification with a pre-created session token.
     *
     * @param token Session token (from your backend or pre-created session)
     * @param configuration SDK configuration options (optional)
     * @param onResult Callback with verification result
     */
    fun startVerification(
        token: String,
        configuration: Configuration? = null,
        onResult: (VerificationResult) -> Unit
    ) {
        // On failure the result is reported through onResult right away, and neither the callback
        // nor the configuration is stored.
        if (!ensureInitialized(onResult)) return

        // Store configuration (use defaults if not provided)
        this.configuration = configuration ?: Configuration.DEFAULT
        // Replaces any callback from an earlier start that has not completed; that earlier
        // callback is never invoked.
        this.onComplete = onResult
        // Reads the configuration field, so it must run after the assignment above.
        applyConfiguration()

        // Reset state from previous session
        FeatureTrackingState.reset()
        ThemeManager.reset()
        SandboxCatalogRepository.reset()

        // Stored before fetchSessionStep so that cancel and completion act on this session.
        this.sessionToken = token

        // Set session token for API authentication
        ApiClient.setSessionToken(token)

        // Detect country in the background
        scope.launch {
            // Runs in its own coroutine, so country detection and the session step fetch may
            // finish in either order.
            GeolocationManager.setSessionToken(token)
            GeolocationManager.detectCountry()
        }

        // Start fetching session step data
        _state.value = DiditSdkState.Loading
        // The state is Loading before the fetch coroutine starts, so observers never see the
        // previous Ready or Error value for this session.
        fetchSessionStep()
    }

    /**
     * Start identity verification with a workflow ID.
     * The SDK will create a session with the backend.
     *
     * @param workflowId Workflow ID from Didit Business Console
     * @param vendorData Optional vendor/user identifier
     * @param configuration SDK configuration options (optional)
     * @param onResult Callback with verification result
     */
    fun startVerification(
        workflowId: String,
        vendorData: String? = null,
        configuration: Configuration? = null,
        onResult: (VerificationResult) -> Unit
    ) {
        if (!ensureInitialized(onResult)) return

        // Store configuration (use defaults if not provided)
        this.configuration = configuration ?: Configuration.DEFAULT
        this.onComplete = onResult
        applyConfiguration()

        // Reset state from previous session
        FeatureTrackingState.reset()
        ThemeManager.reset()
        SandboxCatalogRepository.reset()

        // Detect country in the background
        scope.launch {
            // No session token exists yet on this path, so geolocation is not given one.
            GeolocationManager.detectCountry()
        }

        // Create the session and start
        _state.value = DiditSdkState.CreatingSession
        // The token, session data and Ready state are all set later by createSessionAndStart.
        createSessionAndStart(workflowId, vendorData)
    }

    /**
     * Report a failure to [onResult] when the SDK has not been initialized.
     * @return true if the SDK is initialized
     */
    private fun ensureInitialized(onResult: (VerificationResult) -> Unit): Boolean {
        if (!isInitialized) {
            if (SdkLogger.isEnabled) {
                Log.e(TAG, "DiditSdk not initialized. Call DiditSdk.initialize() first.")
            }
            onResult(
                VerificationResult.Failed(
                    error = VerificationError.NotInitialized,
                    session = null
                )
            )
            return false
        }
        return true
    }

    /**
     * Launch the verification UI flow.
     * Call this after state becomes [DiditSdkState.Ready].
     *
     * @param activity The activity to start verification from
     */
    fun launchVerificationUI(activity: Activity) {
        // Launching is allowed only from Ready; in any other state the call only logs and returns.
        if (_state.value != DiditSdkState.Ready) {
            if (SdkLogger.isEnabled) {
                Log.e(TAG, "Cannot launch UI - SDK not ready (state: ${_state.value})")
            }
            return
        }

        if (SdkLogger.isEnabled) {
            Log.i(TAG, "Launching verification UI")
        }

        // Launch verification activity
        val intent = Intent(activity, VerificationActivity::class.java)
        // The intent carries no extras; the session data stays in this object.
        activity.startActivity(intent)
    }

    /**
     * Cancel the current verification.
     * Called internally when user presses back or X button.
     */
    fun cancelVerification() {
        // Null when no session step has been loaded yet, so Cancelled then carries no session
        // data.
        val data = sessionStepData?.let {
            SessionData(it.sessionId, VerificationStatus.fromRawValue(it.status.displayText))
        }
        // This clears the token and session data, then invokes the stored callback once.
        completeVerification(VerificationResult.Cancelled(data))
    }

    /**
     * Dismiss error and return to idle state.
     */
    fun dismissError() {
        // Only an Error state is cleared; Loading, Ready and other states are left unchanged.
        if (_state.value is DiditSdkState.Error) {
            _state.value = DiditSdkState.Idle
        }
    }

    // ============================================
    // INTERNAL METHODS
    // ============================================

    private fun applyConfiguration() {
        // Does nothing when configuration is null; both start paths assign it just before calling
        // this.
        configuration?.let { config ->
            // Apply logging
            SdkLogger.isEnabled = config.loggingEnabled

            // Apply custom font
            if (config.fontFamily != null) {
                val context = applicationContext
                if (context != null) {
                    try {
                        val resourceId = context.resources.getIdentifier(
                            config.fontFamily,
                            "font",
                            context.packageName
                        )
                        // getIdentifier returns 0 when no such resource exists. In that case, on
                        // an exception, or with no stored context, the typography font is left as
                        // it was, including a font applied by an earlier session.
                        if (resourceId != 0) {
                            val fontFamily = FontFamily(Font(resourceId))
                            DiditTypography.setFontFamily(fontFamily)
                            if (SdkLogger.isEnabled) {
                                Log.i(TAG, "Custom font applied: ${config.fontFamily}")
                            }
                        } else {
                            if (SdkLogger.isEnabled) {
                                Log.w(TAG, "Font resource not found: ${config.fontFamily}")
                            }
                        }
                    } catch (e: Exception) {
                        if (SdkLogger.isEnabled) {
                            Log.e(TAG, "Failed to apply custom font: ${e.message}")
                        }
                    }
                }
            } else {
                // Reset to default font
                DiditTypography.resetFont()
            }

            if (SdkLogger.isEnabled) {
                Log.d(TAG, "Configuration applied: logging=${config.loggingEnabled}, font=${config.fontFamily ?: "default"}")
            }
        }
    }

    /**
     * Fetch session step data from API
     */
    internal fun fetchSessionStep() {
        scope.launch {
            try {
                // The configured language wins; the device locale is only a fallback.
                val language = configuration?.languageLocale?.code
                    ?: SupportedLanguage.fromDeviceLocale().code

                if (SdkLogger.isEnabled) {
                    Log.d(TAG, "Fetching session step with lang=$language")
                }

                val response = apiService?.getSessionStep(language)

                // A null response means the API service was never created, which happens only when
                // initialize() has not run.
                if (response == null) {
                    handleError("API service not available")
                    return@launch
                }

                if (response.isSuccessful) {
                    val rawData = response.body()
                    // A successful response with no body is treated as an error, not as an empty
                    // session.
                    if (rawData != null) {
                        // Parse raw DTO to domain model
                        sessionStepData = SessionStepData.from(rawData)

                        // Apply white label if present
                        sessionStepData?.whiteLabel?.let { whiteLabel ->
                            if (SdkLogger.isEnabled) {
                                Log.d(TAG, "Applying white label: isActive=${whiteLabel.isActive}, appName=${whiteLabel.appName}")
                            }
                            // The white label is applied before the state becomes Ready, so the UI
                            // launched on Ready already has the theme.
                            ThemeManager.applyWhiteLabel(whiteLabel)
                        }

                        _state.value = DiditSdkState.Ready

                        if (SdkLogger.isEnabled) {
                            Log.i(TAG, "Session step loaded: ${sessionStepData?.currentStep}")
                        }

                        // Report any pending crash telemetry from previous session
                        EventService.reportStaleCaptureCrash()
                    } else {
                        handleError("Empty response from server")
                    }
                } else {
                    // The error body stream can be read only once, so it is read here a single
                    // time.
                    val errorBody = response.errorBody()?.string() ?: "Unknown error"
                    val status = response.code()

                    // Check for 403 Forbidden - session token no longer valid
                    val isSessionExpired = status == 403

                    handleError(
                        message = if (isSessionExpired) "Session expired" else "API error ($status): $errorBody",
                        error = if (isSessionExpired) VerificationError.SessionExpired else null
                    )
                }
            } catch (e: Exception) {
                if (SdkLogger.isEnabled) {
                    Log.e(TAG, "Failed to fetch session step: ${e.message}")
                }
                handleError(
                    message = e.message ?: "Network error",
                    error = VerificationError.NetworkError
                )
            }
        }
    }

    /**
     * Create session and start verification
     */
    private fun createSessionAndStart(workflowId: String, vendorData: String?) {
        scope.launch {
            try {
                val context = applicationContext
                    ?: run {
                        handleError("Application context not available")
                        return@launch
                    }

                // The same device ID is sent both as a createSession argument and inside the
                // payload.
                val deviceId = DeviceIdentifier.getDeviceId(context)
                val language = configuration?.languageLocale?.code
                    ?: SupportedLanguage.fromDeviceLocale().code
                val payload = SessionCreationPayload(
                    vendorData = vendorData,
                    language = language,
                    deviceId = deviceId,
                    fingerprintV2 = DeviceIdentifier.makePayload(context)
                )

                // Log request details
                val endpoint = ApiConfig.Endpoints.workflowSession(workflowId)
                // The full URL is built here and passed to createSession, so the request goes to
                // this endpoint for this workflow.
                val url = ApiConfig.url(endpoint)
                if (SdkLogger.isEnabled) {
                    Log.i(TAG, "[createSession] POST $url")
                }
                if (SdkLogger.isEnabled) {
                    Log.d(TAG, "[createSession] Payload: lang=$language, vendorData=$vendorData")
                }

                val response = apiService?.createSession(url, deviceId, payload)

                if (response == null) {
                    handleError("API service not available")
                    return@launch
                }

                if (response.isSuccessful) {
                    val rawSession = response.body()
                    if (rawSession == null) {
                        handleError("Empty response from server")
                        return@launch
                    }

                    // Check if user is retry-blocked
                    val blockedStatuses = setOf("Declined", "Expired", "Abandoned", "Kyc Expired")
                    // canRetry must be explicitly false; a null canRetry is treated as allowed to
                    // retry.
                    val isRetryBlocked = rawSession.canRetry == false && rawSession.status in blockedStatuses

                    if (isRetryBlocked) {
                        if (SdkLogger.isEnabled) {
                            Log.w(TAG, "[createSession] User is retry-blocked (status: ${rawSession.status}, attempts: ${rawSession.retryAttemptsUsed}/${rawSession.maxRetryAttempts})")
                        }
                        // completeVerification sets the state back to Idle immediately, so this
                        // Error value is replaced straight away.
                        _state.value = DiditSdkState.Error("Maximum verification attempts reached")

                        // Reported as DECLINED whichever blocked status the server returned, such
                        // as Expired or Abandoned.
                        completeVerification(
                            result = VerificationResult.Failed(
                                error = VerificationError.RetryBlocked,
                                session = SessionData(
                                    sessionId = rawSession.sessionId,
                                    status = VerificationStatus.DECLINED
                                )
                            )
                        )
                        return@launch
                    }

                    // Store session token
                    sessionToken = rawSession.sessionToken

                    // Set session token for API authentication
                    ApiClient.setSessionToken(rawSession.sessionToken)

                    if (SdkLogger.isEnabled) {
                        Log.i(TAG, "[createSession] Success - session: ${rawSession.sessionId}")
                    }

                    // Check if session_step was returned (optimized flow)
                    val sessionStep = rawSession.sessionStep
                    // When the create response includes the step, the separate session step
                    // request is skipped.
                    if (sessionStep != null) {
                        // Parse nested session step to domain model
                        sessionStepData = SessionStepData.from(sessionStep)

                        // Apply white label if present
                        sessionStepData?.whiteLabel?.let { whiteLabel ->
                            if (SdkLogger.isEnabled) {
                                Log.d(TAG, "Applying white label (optimized): isActive=${whiteLabel.isActive}, appName=${whiteLabel.appName}")
                            }
                            ThemeManager.applyWhiteLabel(whiteLabel)
                        }

                        _state.value = DiditSdkState.Ready

                        if (SdkLogger.isEnabled) {
                            Log.i(TAG, "Session step loaded (optimized): ${sessionStepData?.currentStep}")
                        }

                        // Report any pending crash telemetry from previous session
                        EventService.reportStaleCaptureCrash()
                    } else {
                        // Fallback: fetch session step from API
                        _state.value = DiditSdkState.Loading
                        // fetchSessionStep launches its own coroutine and reports its own errors.
                        fetchSessionStep()
                    }

                } else {
                    val errorBody = response.errorBody()?.string() ?: "Unknown error"
                    val status = response.code()

                    if (SdkLogger.isEnabled) {
                        Log.e(TAG, "[createSession] Failed with status $status - Response: $errorBody")
                    }

                    // Try to extract server error message from JSON response
                    val serverMessage = try {
                        // A body that is not a JSON object makes this throw. So does a
                        // non-primitive value under a checked key, and in that case the whole
                        // lookup yields null even if a later key holds a string.
                        val json = JsonParser.parseString(errorBody).asJsonObject
                        // Key priority: "detail", then "message", then "error".
                        json.get("detail")?.asString
                            ?: json.get("message")?.asString
                            ?: json.get("error")?.asString
                    } catch (_: Exception) {
                        null
                    }

                    // Without a server message, the text reads, for example, "Failed to create
                    // session (500): <body>".
                    handleError(serverMessage ?: "Failed to create session ($status): $errorBody")
                }

            } catch (e: Exception) {
                if (SdkLogger.isEnabled) {
                    Log.e(TAG, "Failed to create session: ${e.message}")
                }
                handleError(
                    message = e.message ?: "Network error",
                    error = VerificationError.NetworkError
                )
            }
        }
    }

    /**
     * Handle error
     */
    internal fun handleError(message: String, error: VerificationError? = null) {
        if (SdkLogger.isEnabled) {
            Log.e(TAG, message)
        }
        // Only the message is kept in the state.
        _state.value = DiditSdkState.Error(message)
    }

    /**
     * Complete verification and call the onComplete callback
     */
    internal fun completeVerification(result: VerificationResult) {
        if (SdkLogger.isEnabled) {
            Log.i(TAG, "Verification completed: $result")
        }

        // Reset state
        _state.value = DiditSdkState.Idle
        sessionToken = null
        sessionStepData = null
        // Configuration, theme and sandbox catalog are not reset here; the next start resets or
        // overwrites them.
        selectedDocumentCountry = null

        // Clear API session token
        ApiClient.setSessionToken(null)

        // Reset feature tracking
        FeatureTrackingState.reset()

        // Call callback
        val callback = onComplete
        // Cleared before invoking, so a second completeVerification call invokes nothing.
        onComplete = null
        callback?.invoke(result)
    }

    /**
     * Get the session step data (internal use)
     */
    internal fun getSessionStepData(): SessionStepData? = sessionStepData

    /**
     * Store the selected document country for manual document type selection flows
     * @param countryCode Country code (e.g., "USA", "BRA")
     */
    internal fun setSelectedDocumentCountry(countryCode: String?) {
        selectedDocumentCountry = countryCode
    }

    /**
     * Get the selected document country
     * @return Country code or null if not set
     */
    internal fun getSelectedDocumentCountry(): String? {
        return selectedDocumentCountry
    }

    /**
     * Get the current session ID
     */
    fun getSessionId(): String? = sessionStepData?.sessionId

    /**
     * Update session step data (internal use)
     */
    internal fun updateSessionStepData(data: SessionStepData) {
        // Replaces the data without changing the state; the white label is reapplied when present.
        sessionStepData = data

        // Apply white label if present
        data.whiteLabel?.let { whiteLabel ->
            ThemeManager.applyWhiteLabel(whiteLabel)
        }

        if (SdkLogger.isEnabled) {
            Log.d(TAG, "Session step data updated: step=${data.currentStep}, status=${data.status}")
        }
    }

    /**
     * Get the API service (internal use)
     */
    internal fun getApiService(): VerificationApiService? = apiService

    /**
     * Get the application context stored during [initialize].
     */
    internal fun getApplicationContext(): Context? = applicationContext

    /**
     * Get the language code for API calls.
     * Returns configured language or device default.
     * @return Language code (e.g., "en", "es")
     */
    internal fun getLanguageCode(): String {
        // Same fallback as the fetch and create paths: configured language first, then the device
        // locale.
        return configuration?.languageLocale?.code
            ?: SupportedLanguage.fromDeviceLocale().code
    }

    internal fun updateLanguage(language: SupportedLanguage) {
        // Does nothing before the first startVerification, because configuration is still null
        // then.
        configuration?.let { oldConfig ->
            configuration = oldConfig.copy(languageLocale = language)

            // Re-apply white-label copy overrides for the new language
            sessionStepData?.let { data ->
                CopyOverrides.apply(
                    overrides = data.whiteLabel?.copyOverrides,
                    language = language,
                    appName = data.whiteLabel?.appName,
                    features = data.features
                )
            }
        }
    }

    /**
     * Get the base language code without region (e.g., "en" from "en-US").
     * @return Base language code
     */
    internal fun getBaseLanguageCode(): String {
        // For example, "pt-BR" gives "pt"; a code with no dash is returned whole.
        return getLanguageCode().substringBefore("-")
    }

    /**
     * Get a Java Locale matching the SDK's current language.
     */
    internal fun getSdkLocale(): Locale {
        val language = configuration?.languageLocale
            ?: SupportedLanguage.fromDeviceLocale()
        // Uses androidResourceCode, not the API code used by getLanguageCode.
        val code = language.androidResourceCode
        return if (code.contains("-")) {
            // Only the first two dash-separated parts are used, as language and country.
            val parts = code.split("-")
            Locale(parts[0], parts[1])
        } else {
            Locale(code)
        }
    }

    // ============================================
    // TRANSACTION SUBMISSION
    // ============================================

    /**
     * Submit a transaction for ongoing authorization.
     *
     * Returns a [DiditTransactionResult] with the created transaction.
     *
     * Behaviour is governed by [options]:
     *  - When [DiditTransactionOptions.autoLaunchAction] is `true` and the result carries a
     *    `wallet_ownership` action, the SDK launches that action via [TransactionActionLauncher].
     *  - When `false`, inspect [DiditTransactionResult.actionRequired] and call
     *    [presentWalletOwnership] manually.
     *
     * Throws [IllegalStateException] if the SDK is not initialized.
     */
    suspend fun submitTransaction(
        transactionToken: String,
        transaction: DiditTransactionPayload,
        options: DiditTransactionOptions = DiditTransactionOptions()
    ): DiditTransactionResult {
        // Unlike startVerification, which reports through its callback, this throws
        // IllegalStateException when the SDK is not initialized.
        check(isInitialized) { "DiditSdk not initialized. Call DiditSdk.initialize() first." }
        // A base URL in the options overrides the SDK-wide one for both the request and any
        // launched action.
        val resolvedBaseUrl = options.baseUrl ?: ApiConfig.baseUrl
        val result = TransactionApi.submit(resolvedBaseUrl, transactionToken, transaction)
        // The result is returned whether or not an action was launched.
        launchActionIfNeeded(result, transactionToken, resolvedBaseUrl, options)
        return result
    }

    /**
     * Fetch the latest server-side state of a previously submitted transaction.
     */
    suspend fun getTransaction(
        transactionToken: String,
        transactionId: String,
        options: DiditTransactionOptions = DiditTransactionOptions()
    ): DiditTransactionResult {
        check(isInitialized) { "DiditSdk not initialized. Call DiditSdk.initialize() first." }
        val resolvedBaseUrl = options.baseUrl ?: ApiConfig.baseUrl
        val result = TransactionApi.fetch(resolvedBaseUrl, transactionToken, transactionId)
        launchActionIfNeeded(result, transactionToken, resolvedBaseUrl, options)
        return result
    }

    // ============================================
    // WALLET OWNERSHIP -- capability-gated
    // ============================================
    //
    // Both calls delegate to an optional launcher created by WalletOwnershipLauncherLoader.
    // Without the wallet module the launcher is absent and an error is logged instead.

    /**
     * Configure the WalletConnect wallet-ownership flow.
     *
     * Capability-gated: does nothing but log an error when the wallet module is absent.
     * [projectId] is the WalletConnect Cloud project ID.
     */
    fun enableWalletConnect(projectId: String) {
        // Null before initialize(); the stored application context is expected to be an
        // Application.
        val app = applicationContext as? Application ?: run {
            if (SdkLogger.isEnabled) {
                Log.e(TAG, "[DiditSdk] enableWalletConnect called before initialize(); WalletConnect stays disabled")
            }
            return
        }
        // The loader returns null when the wallet module is not on the classpath.
        val launcher = WalletOwnershipLauncherLoader.create() ?: run {
            if (SdkLogger.isEnabled) {
                Log.e(TAG, "[DiditSdk] enableWalletConnect requires the wallet module; add 'me.didit:didit-sdk-wallet' (or use the full 'me.didit:didit-sdk')")
            }
            return
        }
        launcher.configure(app, projectId)
    }

    /**
     * Launch the wallet-ownership UI for a pending wallet-ownership transaction.
     *
     * Does nothing if the SDK has not been initialized.
     *
     * @param widgetToken Widget token from a [DiditTransactionResult] action.
     * @param baseUrl Didit API base URL; [ApiConfig.baseUrl] when null.
     * @param onComplete invoked with the launcher's result; `false` when the wallet
     *   module is absent.
     */
    fun presentWalletOwnership(
        widgetToken: String,
        baseUrl: String? = null,
        onComplete: ((Boolean) -> Unit)? = null,
    ) {
        // Before initialize() this returns without invoking onComplete.
        val ctx = applicationContext ?: return
        val resolvedBaseUrl = baseUrl ?: ApiConfig.baseUrl
        val launcher = WalletOwnershipLauncherLoader.create() ?: run {
            if (SdkLogger.isEnabled) {
                Log.e(TAG, "[DiditSdk] presentWalletOwnership requires the wallet module; add 'me.didit:didit-sdk-wallet' (or use the full 'me.didit:didit-sdk')")
            }
            // Reports false so that callers waiting on onComplete are not left hanging.
            onComplete?.invoke(false)
            return
        }
        launcher.present(ctx, widgetToken, resolvedBaseUrl) { ok -> onComplete?.invoke(ok) }
    }

    private fun launchActionIfNeeded(
        result: DiditTransactionResult,
        transactionToken: String,
        baseUrl: String,
        options: DiditTransactionOptions,
    ) {
        // Auto-launch happens only when the option is on and the action type is exactly
        // "wallet_ownership".
        if (!options.autoLaunchAction) return
        if (result.actionRequired?.type != "wallet_ownership") return
        TransactionActionLauncher.launch(result, transactionToken, baseUrl, options)
    }
}
