package me.didit.sdk.features.poa

import android.util.Log
import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.POADocumentType
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.models.session.SessionStepData

/**
 * Proof of Address coordinator ViewModel.
 * Manages PoA step state: document/country selection and the upload screen.
 */
class PoaCoordinator : ViewModel() {

    private val _currentScreen = MutableStateFlow(PoaScreen.SELECT)
    val currentScreen: StateFlow<PoaScreen> = _currentScreen.asStateFlow()

    private val _selectedDocumentType = MutableStateFlow<POADocumentType?>(null)
    val selectedDocumentType: StateFlow<POADocumentType?> = _selectedDocumentType.asStateFlow()

    private val _selectedCountryCode = MutableStateFlow<String?>(null)
    val selectedCountryCode: StateFlow<String?> = _selectedCountryCode.asStateFlow()

    /**
     * Upload manager, created lazily on first access.
     */
    val uploadManager by lazy {
        // If the SDK is not initialized, this throws. Kotlin's lazy does not cache a thrown
        // exception, so the next access runs this block again.
        val ctx = DiditSdk.getApplicationContext()
            ?: throw IllegalStateException("DiditSdk must be initialized before using PoaCoordinator")
        PoaUploadManager(ctx)
    }

    private var sessionStepData: SessionStepData? = null
    private var onComplete: ((SessionCurrentStep) -> Unit)? = null
    private var onResponse: ((NextStepResponse) -> Unit)? = null

    // ── Lifecycle ──

    /**
     * Start the PoA flow. Checks poaDocumentsAllowed for auto-skip of selection screen.
     */
    internal fun start(stepData: SessionStepData? = null) {
        // Use the SDK's session data when none is passed. If both are null, the selection screen
        // is shown.
        val data = stepData ?: DiditSdk.getSessionStepData()
        sessionStepData = data

        val allowed = data?.poaDocumentsAllowed
        // Skip selection only when there is a single option and its data is present; otherwise
        // fall through to SELECT.
        if (allowed != null && allowed.isSingleOption) {
            // Single country + single doc type, skip to upload
            val singleOption = allowed.singleOptionData
            if (singleOption != null) {
                _selectedCountryCode.value = singleOption.first
                _selectedDocumentType.value = singleOption.second

                if (SdkLogger.isEnabled) {
                    Log.i("DiditSDK",
                        "[PoaCoordinator] Auto-skipping selection: single country (${singleOption.first}) " +
                        "and single document (${singleOption.second})")
                }

                _currentScreen.value = PoaScreen.UPLOAD
                return
            }
        }

        // A repeated start() also returns here from UPLOAD.
        _currentScreen.value = PoaScreen.SELECT
    }

    // ── Selection ──

    fun didSelectDocument(type: POADocumentType, countryCode: String) {
        _selectedDocumentType.value = type
        _selectedCountryCode.value = countryCode

        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK",
                "[PoaCoordinator] Selected: ${type.value}, country: $countryCode")
        }

        _currentScreen.value = PoaScreen.UPLOAD
    }

    // ── Navigation ──

    val canGoBack: Boolean
        get() = when (_currentScreen.value) {
            PoaScreen.SELECT -> false // First screen in PoA, no back
            // Back is allowed only when the allowed options are known and are not a single option.
            // If step data or poaDocumentsAllowed is null, `?: true` makes this false, so back is
            // blocked.
            PoaScreen.UPLOAD -> !(sessionStepData?.poaDocumentsAllowed?.isSingleOption ?: true)
        }

    fun goBack() {
        when (_currentScreen.value) {
            PoaScreen.UPLOAD -> {
                // Calling this on SELECT does nothing.
                if (canGoBack) _currentScreen.value = PoaScreen.SELECT
            }
            else -> {}
        }
    }

    // ── Completion ──

    fun setOnComplete(callback: (SessionCurrentStep) -> Unit) {
        // Only one callback is kept; a later call replaces it.
        onComplete = callback
    }

    fun setOnResponse(callback: (NextStepResponse) -> Unit) {
        onResponse = callback
    }

    /**
     * Finishes the PoA step and passes the next step to the completion callback.
     */
    fun complete(nextStep: SessionCurrentStep) {
        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[PoaCoordinator] POA step complete, next step: $nextStep")
        }

        onComplete?.invoke(nextStep)
    }

    /**
     * Finishes the PoA step with the full NextStepResponse, passing it to the
     * response callback, or its next step to the completion callback if none is set.
     */
    fun complete(response: NextStepResponse) {
        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[PoaCoordinator] POA step complete, next step: ${response.nextStepEnum}")
        }

        // Copy to a local so the mutable property can be smart-cast before the call.
        val responseCallback = onResponse
        if (responseCallback != null) {
            // When a response callback is set, onComplete is not called.
            responseCallback(response)
        } else {
            // Fall back to the step callback
            onComplete?.invoke(response.nextStepEnum)
        }
    }

    fun reset() {
        _currentScreen.value = PoaScreen.SELECT
        _selectedDocumentType.value = null
        _selectedCountryCode.value = null
        sessionStepData = null
        // This accesses uploadManager, so reset() creates it if needed and throws when the SDK is
        // not initialized. Callbacks are kept.
        uploadManager.reset()
    }

    override fun onCleared() {
        super.onCleared()
        if (SdkLogger.isEnabled) {
            Log.d("DiditSDK", "[PoaCoordinator] ViewModel cleared")
        }
    }
}
