/*
 * Runs the KYB part of a verification session: it holds screen, search, selection, upload and
 * session state in StateFlows for a UI to observe, and calls KybApi on the IO dispatcher for each
 * backend action. start() seeds session data and picks the opening screen from the API step, and
 * the callbacks should be set before any call can leave the flow. A backend answer either moves to
 * another KYB screen through navigateToKybStep, which also reports the step via onStepChanged, or
 * exits through completeKyb, which prefers onResponse over onComplete. Posts that fail ambiguously
 * are reconciled by re-reading the current step through StepRecovery before an error is shown.
 */
package me.didit.sdk.features.kyb

import android.util.Log
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.network.KybApi
import me.didit.sdk.core.network.StepRecovery
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.SessionStatus
import me.didit.sdk.models.kyb.KybCheckResponse
import me.didit.sdk.models.kyb.KybCompanyData
import me.didit.sdk.models.kyb.KybCompanySearchResult
import me.didit.sdk.models.kyb.KybDocumentUploadResponse
import me.didit.sdk.models.kyb.KybKeyPeopleSubmitPayload
import me.didit.sdk.models.kyb.KybSearchPayload
import me.didit.sdk.models.kyb.KybSearchResponse
import me.didit.sdk.models.kyb.KybSelectPayload
import me.didit.sdk.models.kyb.KybSubmitPayload
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.models.session.SessionStepData

/**
 * Coordinator for the KYB (Know Your Business) flow.
 */
class KybCoordinator {

    // Callbacks
    private var onComplete: ((SessionCurrentStep) -> Unit)? = null
    /**
     * When set, the response overload of completeKyb hands the whole response here instead of
     * calling onComplete.
     */
    private var onResponse: ((NextStepResponse) -> Unit)? = null
    /**
     * Fired only from navigateToKybStep, so start() and navigateTo() never report through it.
     */
    private var onStepChanged: ((SessionCurrentStep) -> Unit)? = null

    // Current step in API flow
    private var currentApiStep: SessionCurrentStep = SessionCurrentStep.KYB_REGISTRY

    // Navigation state
    private val _currentScreen = MutableStateFlow(KybScreen.SEARCH)
    val currentScreen: StateFlow<KybScreen> = _currentScreen.asStateFlow()

    // Backend response state
    private val _searchResponse = MutableStateFlow<KybSearchResponse?>(null)
    val searchResponse: StateFlow<KybSearchResponse?> = _searchResponse.asStateFlow()

    /**
     * Written before the select request and kept on failure; only goBackToSearch clears it.
     */
    private val _selectedCompany = MutableStateFlow<KybCompanySearchResult?>(null)
    val selectedCompany: StateFlow<KybCompanySearchResult?> = _selectedCompany.asStateFlow()

    /**
     * Set only by a successful select; goBackToSearch leaves it in place.
     */
    private val _kybCheck = MutableStateFlow<KybCheckResponse?>(null)
    val kybCheck: StateFlow<KybCheckResponse?> = _kybCheck.asStateFlow()

    // Search context (for manual alternative / fallback)
    private val _searchCountry = MutableStateFlow<String?>(null)
    /**
     * Also restored from the stored company when start() resumes to CONFIRMATION, and reused by
     * searchSavedRegistrationNumberAsCompanyName.
     */
    val searchCountry: StateFlow<String?> = _searchCountry.asStateFlow()

    /**
     * Holds the raw, untrimmed input so the form can be refilled; trimming happens only when the
     * payload is built.
     */
    private val _searchCompanyName = MutableStateFlow("")
    val searchCompanyName: StateFlow<String> = _searchCompanyName.asStateFlow()

    private val _searchRegistrationNumber = MutableStateFlow("")
    val searchRegistrationNumber: StateFlow<String> = _searchRegistrationNumber.asStateFlow()

    // UI state
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    // Registry provider unavailable (for auto-manual fallback)
    private val _registryProviderUnavailable = MutableStateFlow(false)
    /**
     * Becomes true only after a search failure that kybSearchFailureFallsBackToManualEntry
     * accepts; each new search and goBackToSearch reset it.
     */
    val registryProviderUnavailable: StateFlow<Boolean> = _registryProviderUnavailable.asStateFlow()

    // Document upload response
    private val _documentUploadResponse = MutableStateFlow<KybDocumentUploadResponse?>(null)
    val documentUploadResponse: StateFlow<KybDocumentUploadResponse?> = _documentUploadResponse.asStateFlow()

    // Session data (for country options and required document groups)
    private val _sessionData = MutableStateFlow<SessionStepData?>(null)
    /**
     * Replaced by start, updateSessionFromResponse, refreshSession and pollCompanyAmlAdvance.
     */
    internal val sessionData: StateFlow<SessionStepData?> = _sessionData.asStateFlow()

    // ── Session Token ──

    private val sessionToken: String get() = DiditSdk.sessionToken ?: ""

    // ── Lifecycle ──

    internal fun start(step: SessionCurrentStep, stepData: SessionStepData? = null) {
        // The step is recorded before the data check, so even when start() returns early for lack
        // of data, recovery and AML polling compare against it and the screen keeps its previous
        // value.
        currentApiStep = step
        _sessionData.value = stepData ?: DiditSdk.getSessionStepData()
        // With neither an argument nor SDK data there is nothing to route on, so the screen is
        // left unchanged.
        val data = _sessionData.value ?: return

        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[KybCoordinator] Starting: step=${step.value}, status=${data.status}")
        }

        // Check for associated parties pending (status=Awaiting User or pending key people)
        if (isAwaitingAssociatedParties(data)) {
            if (SdkLogger.isEnabled) {
                Log.i("DiditSDK", "[KybCoordinator] Resuming to ASSOCIATED_PARTIES (awaiting user)")
            }
            // This check runs before the step switch, so a finished session that is awaiting the
            // user opens on ASSOCIATED_PARTIES whatever step was passed.
            _currentScreen.value = KybScreen.ASSOCIATED_PARTIES
            return
        }

        when (step) {
            SessionCurrentStep.KYB_REGISTRY -> {
                // Check if company already selected (resuming session)
                if (data.kybRegistrySubStep == "confirmation" && data.kybCompany != null) {
                    // A session resumed at the "confirmation" sub-step with a company already
                    // stored skips search; the country is restored for the manual fallback.
                    _searchCountry.value = data.kybCompany.countryCode
                    if (SdkLogger.isEnabled) {
                        Log.i("DiditSDK", "[KybCoordinator] Resuming to CONFIRMATION (company already resolved)")
                    }
                    _currentScreen.value = KybScreen.CONFIRMATION
                } else {
                    _currentScreen.value = KybScreen.SEARCH
                }
            }
            SessionCurrentStep.KYB_DOCUMENTS -> {
                _currentScreen.value = KybScreen.DOCUMENTS
            }
            SessionCurrentStep.KYB_KEY_PEOPLE -> {
                _currentScreen.value = KybScreen.KEY_PEOPLE_CONFIRMATION
            }
            SessionCurrentStep.KYB_COMPANY_AML -> {
                // pollCompanyAmlAdvance is what moves the flow off this PROCESSING screen.
                _currentScreen.value = KybScreen.PROCESSING
            }
            else -> {
                // Any other step, including ones outside KYB, opens the search screen.
                _currentScreen.value = KybScreen.SEARCH
            }
        }
    }

    /**
     * Each setter keeps a single callback, and a later call replaces the earlier one.
     */
    fun setOnComplete(callback: (SessionCurrentStep) -> Unit) {
        onComplete = callback
    }

    fun setOnResponse(callback: (NextStepResponse) -> Unit) {
        onResponse = callback
    }

    fun setOnStepChanged(callback: (SessionCurrentStep) -> Unit) {
        onStepChanged = callback
    }

    // ── Navigation ──

    fun navigateTo(screen: KybScreen) {
        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[KybCoordinator] Navigating to $screen")
        }
        // This only changes the screen; currentApiStep and onStepChanged are untouched.
        _currentScreen.value = screen
    }

    /**
     * Results, selection and the fallback flag are cleared, but the search inputs, country and
     * kybCheck are kept, so the form comes back prefilled.
     */
    fun goBackToSearch() {
        _searchResponse.value = null
        _selectedCompany.value = null
        _registryProviderUnavailable.value = false
        _currentScreen.value = KybScreen.SEARCH
    }

    fun goBackToResults() {
        _currentScreen.value = KybScreen.RESULTS
    }

    fun goBackFromManualEntry() {
        // Goes back to results when an earlier search left a response, and otherwise to a fresh
        // search.
        if (_searchResponse.value != null) {
            goBackToResults()
        } else {
            goBackToSearch()
        }
    }

    fun clearError() {
        _errorMessage.value = null
    }

    /**
     * Falls back to the SDK's stored data while this coordinator has none.
     */
    internal val sessionStepData: SessionStepData? get() = _sessionData.value ?: DiditSdk.getSessionStepData()

    /**
     * Example: accepted ["DE"] gives ["DE"]; accepted empty and registry-enabled ["FR","ES"] gives
     * ["FR","ES"]; no data at all gives an empty list.
     */
    val acceptedCountries: List<String>
        get() = (_sessionData.value ?: DiditSdk.getSessionStepData()).resolveKybCountryOptions()

    /** The workflow's accepted countries, else the registry's enabled ones; empty means all. */
    private fun SessionStepData?.resolveKybCountryOptions(): List<String> =
        this?.kybAcceptedCountries?.takeIf { it.isNotEmpty() }
            ?: this?.kybRegistryEnabledCountries.orEmpty()

    /**
     * Reads only this coordinator's data, with no SDK fallback, so it is empty before start() has
     * loaded data.
     */
    fun getRequiredDocumentGroups(): List<String> {
        return _sessionData.value?.kybRequiredDocumentGroups ?: emptyList()
    }

    // ── API Calls ──

    suspend fun searchCompany(
        countryCode: String,
        companyName: String,
        registrationNumber: String
    ) {
        // The raw inputs are saved before validation, so they survive a failed search.
        _searchCountry.value = countryCode
        _searchCompanyName.value = companyName
        _searchRegistrationNumber.value = registrationNumber

        // A name shorter than three characters after trimming is dropped: "  Ab " becomes null,
        // while " Acme " becomes "Acme".
        val trimmedName = companyName.trim().ifEmpty { null }?.takeIf { it.length >= 3 }
        // A blank registration number is sent as null rather than as whitespace.
        val trimmedReg = registrationNumber.trim().ifEmpty { null }

        val payload = KybSearchPayload(
            country = countryCode,
            companyName = trimmedName,
            registrationNumber = trimmedReg
        )

        performSearch(payload)
    }

    /**
     * Repeats the search with the saved registration number, trimmed, placed in the company-name
     * field and paired with the saved country.
     */
    suspend fun searchSavedRegistrationNumberAsCompanyName() {
        val payload = KybSearchPayload(
            country = _searchCountry.value ?: "",
            companyName = _searchRegistrationNumber.value.trim()
        )
        performSearch(payload)
    }

    private suspend fun performSearch(payload: KybSearchPayload) {
        // Stale error and fallback state are cleared so they don't show while the new request
        // runs.
        _isLoading.value = true
        _errorMessage.value = null
        _registryProviderUnavailable.value = false

        // Only the network call moves to IO; the flag writes around it stay on the caller's
        // context.
        val result = withContext(Dispatchers.IO) {
            KybApi.kybSearch(sessionToken, payload)
        }

        // Loading is cleared before branching, so both outcomes end with it false.
        _isLoading.value = false

        result.onSuccess { response ->
            _searchResponse.value = response
            // Success always shows RESULTS, whatever the response holds.
            _currentScreen.value = KybScreen.RESULTS
        }.onFailure { error ->
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[KybCoordinator] Search failed: ${error.message}")
            }

            // Fall back to manual entry when the registry provider is unavailable
            if (kybSearchFailureFallsBackToManualEntry(error)) {
                if (SdkLogger.isEnabled) {
                    Log.i("DiditSDK", "[KybCoordinator] Registry provider unavailable, falling back to manual entry")
                }
                // This fallback sets no error message; any other failure below shows its message
                // and keeps the current screen.
                _registryProviderUnavailable.value = true
                _currentScreen.value = KybScreen.MANUAL_ENTRY
            } else {
                _errorMessage.value = error.message
            }
        }
    }

    /**
     * Polling touches neither the loading nor the error state, and a failure returns null with
     * nothing changed.
     */
    suspend fun pollSearchStatus(): KybSearchResponse? {
        val result = withContext(Dispatchers.IO) {
            KybApi.kybSearchStatus(sessionToken)
        }
        return result.getOrNull()?.let { response ->
            // Keep the previous searchedBy when the response omits it
            _searchResponse.value = response.copy(
                searchedBy = response.searchedBy ?: _searchResponse.value?.searchedBy
            )
            // The raw response is returned, not the merged copy, so the caller sees searchedBy as
            // the server sent it.
            response
        }
    }

    suspend fun selectCompany(company: KybCompanySearchResult) {
        _isLoading.value = true
        _errorMessage.value = null
        // Set before the request so the UI can show the choice during loading.
        _selectedCompany.value = company

        // Only the result's kybResponseId identifies the company to the backend.
        val payload = KybSelectPayload(company.kybResponseId)

        val result = withContext(Dispatchers.IO) {
            KybApi.kybSelect(sessionToken, payload)
        }

        _isLoading.value = false

        result.onSuccess { check ->
            _kybCheck.value = check
            _currentScreen.value = KybScreen.CONFIRMATION
        }.onFailure { error ->
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[KybCoordinator] Select failed: ${error.message}")
            }
            // Select failures are not passed to recovery; they only show the message.
            _errorMessage.value = error.message
        }
    }

    suspend fun submitCompany(companyData: KybCompanyData) {
        _isLoading.value = true
        _errorMessage.value = null

        // The locale always comes from the SDK's current language.
        val payload = KybSubmitPayload(
            companyData = companyData,
            locale = DiditSdk.getLanguageCode()
        )

        val result = withContext(Dispatchers.IO) {
            KybApi.kybSubmit(sessionToken, payload)
        }

        _isLoading.value = false

        result.onSuccess { response ->
            handleNextStepResponse(response)
        }.onFailure { error ->
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[KybCoordinator] Submit failed: ${error.message}")
            }
            // The reason tag is passed to StepRecovery so it can re-read the current step if the
            // post may have reached the server.
            recoverAfterAmbiguousFailure(error, "kyb_submit")
        }
    }

    /**
     * Upload KYB documents to the backend.
     */
    suspend fun uploadDocuments(files: List<File>): Result<KybDocumentUploadResponse> {
        // The result is also returned, so the caller can react even after this method has
        // navigated or recovered.
        _isLoading.value = true
        _errorMessage.value = null

        val result = withContext(Dispatchers.IO) {
            KybApi.kybUploadDocuments(
                sessionToken = sessionToken,
                documents = files,
                locale = DiditSdk.getLanguageCode()
            )
        }

        _isLoading.value = false

        result.onSuccess { response ->
            _documentUploadResponse.value = response
            val nextStep = response.nextStep
            // Routing happens only when the backend names a next step other than documents: a KYB
            // step navigates, and any other step exits through the step-only completeKyb, which
            // bypasses onResponse.
            if (nextStep != null && nextStep != SessionCurrentStep.KYB_DOCUMENTS.value) {
                val step = SessionCurrentStep.from(nextStep)
                if (step.isKybStep) {
                    navigateToKybStep(step)
                } else {
                    completeKyb(step)
                }
            }
            // Without a different next step, stay on the DOCUMENTS screen.
        }.onFailure { error ->
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[KybCoordinator] Document upload failed: ${error.message}")
            }
            recoverAfterAmbiguousFailure(error, "kyb_documents")
        }

        // Returned even on failure, after recovery may already have moved the screen.
        return result
    }

    /**
     * Submit key people (ownership + associated persons).
     */
    suspend fun submitKeyPeople(payload: KybKeyPeopleSubmitPayload) {
        _isLoading.value = true
        _errorMessage.value = null

        // The caller's locale is always replaced with the SDK's current one.
        val requestPayload = payload.copy(
            locale = DiditSdk.getLanguageCode()
        )

        val result = withContext(Dispatchers.IO) {
            KybApi.kybSubmitKeyPeople(sessionToken, requestPayload)
        }

        _isLoading.value = false

        result.onSuccess { response ->
            // Check for associated parties pending (status=Awaiting User + pending key people)
            val status = response.status?.let { SessionStatus.fromJsonValue(it) }
            // A non-null pending list, even an empty one, with AWAITING_USER opens
            // ASSOCIATED_PARTIES without step routing; the session is updated first so that screen
            // reads the fresh list.
            if (status == SessionStatus.AWAITING_USER && response.keyPeoplePending != null) {
                // Update session state
                updateSessionFromResponse(response)
                _currentScreen.value = KybScreen.ASSOCIATED_PARTIES
            } else {
                handleNextStepResponse(response)
            }
        }.onFailure { error ->
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[KybCoordinator] Key people submit failed: ${error.message}")
            }
            recoverAfterAmbiguousFailure(error, "kyb_key_people")
        }
    }

    // ── Private helpers ──

    /**
     * Handle a NextStepResponse from KYB endpoints (submit, key-people).
     * Checks for terminal/KYB states and routes accordingly.
     */
    private fun handleNextStepResponse(response: NextStepResponse) {
        // The session is updated before routing, so the next screen or callback sees this
        // response's data.
        updateSessionFromResponse(response)
        val nextStep = response.nextStepEnum

        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[KybCoordinator] Next step: ${nextStep.value}")
        }

        // Check for associated parties state
        when (nextStep) {
            // FINISHED is special only when the status is AWAITING_USER; any other FINISHED status
            // falls through and completes.
            SessionCurrentStep.FINISHED -> {
                val status = response.status?.let { SessionStatus.fromJsonValue(it) }
                // Associated parties are still pending, so the user stays inside KYB instead of
                // leaving the flow.
                if (status == SessionStatus.AWAITING_USER) {
                    _currentScreen.value = KybScreen.ASSOCIATED_PARTIES
                    return
                }
            }
            else -> {}
        }

        // Steps outside KYB exit with the full response, which gives onResponse priority.
        if (nextStep.isKybStep) {
            navigateToKybStep(nextStep)
        } else {
            completeKyb(response)
        }
    }

    private suspend fun recoverAfterAmbiguousFailure(error: Throwable, reason: String) {
        // Errors that StepRecovery does not treat as possibly applied are shown at once.
        if (!StepRecovery.shouldRecoverAfterPostFailure(error)) {
            _errorMessage.value = error.message
            return
        }

        // The refreshed step is used only for routing and is not stored in sessionData.
        val refreshed = StepRecovery.refreshCurrentStepUntilSuccess(reason)
        val nextStep = refreshed?.currentStep
        if (nextStep != null) {
            if (!nextStep.isKybStep) {
                completeKyb(nextStep)
                return
            }
            // A different KYB step means the backend moved on, so the flow follows it; the same
            // step or no data leads to the original error.
            if (nextStep != currentApiStep) {
                navigateToKybStep(nextStep)
                return
            }
        }

        _errorMessage.value = error.message
    }

    /**
     * Does nothing when the SDK holds no session data; otherwise the SDK and this flow get the
     * same updated object.
     */
    private fun updateSessionFromResponse(response: NextStepResponse) {
        val sdkData = DiditSdk.getSessionStepData() ?: return
        val updated = response.applyTo(sdkData)
        DiditSdk.updateSessionStepData(updated)
        _sessionData.value = updated
    }

    /**
     * A failed refresh keeps the old data, and the screen and currentApiStep are not changed.
     */
    suspend fun refreshSession(reason: String) {
        val data = StepRecovery.refreshCurrentStepUntilSuccess(reason)
        if (data != null) {
            _sessionData.value = data
        }
    }

    /**
     * While on KYB_COMPANY_AML, fetch the current step and move on once the
     * backend reports a different step.
     */
    suspend fun pollCompanyAmlAdvance() {
        // Acts only while the API step is company AML, so calls made at other times are harmless.
        if (currentApiStep != SessionCurrentStep.KYB_COMPANY_AML) return

        val data = StepRecovery.fetchCurrentStep("kyb_company_aml_poll") ?: return
        val nextStep = data.currentStep
        // A failed fetch or an unchanged step returns without effect, so the caller can keep
        // polling.
        if (nextStep == SessionCurrentStep.KYB_COMPANY_AML) return

        // Stored before routing so the next screen reads the new data.
        _sessionData.value = data

        if (isAwaitingAssociatedParties(data)) {
            _currentScreen.value = KybScreen.ASSOCIATED_PARTIES
            return
        }

        when {
            // Only documents and key people count as forward moves; any other KYB step leaves
            // PROCESSING shown with currentApiStep still AML, and steps outside KYB exit via
            // onComplete.
            isForwardOfCompanyAml(nextStep) -> navigateToKybStep(nextStep)
            nextStep.isKybStep -> Unit
            else -> completeKyb(nextStep)
        }
    }

    /**
     * Example: FINISHED with AWAITING_USER gives true; FINISHED with another status but a
     * non-empty pending list gives true; any other step gives false.
     */
    private fun isAwaitingAssociatedParties(data: SessionStepData): Boolean {
        if (data.currentStep != SessionCurrentStep.FINISHED) return false
        return data.status == SessionStatus.AWAITING_USER ||
            !data.keyPeoplePending.isNullOrEmpty()
    }

    private fun isForwardOfCompanyAml(step: SessionCurrentStep): Boolean =
        step == SessionCurrentStep.KYB_DOCUMENTS || step == SessionCurrentStep.KYB_KEY_PEOPLE

    /**
     * currentApiStep and onStepChanged are updated before the screen switch, even for steps that
     * end in completeKyb below.
     */
    private fun navigateToKybStep(step: SessionCurrentStep) {
        currentApiStep = step
        onStepChanged?.invoke(step)

        when (step) {
            SessionCurrentStep.KYB_DOCUMENTS -> {
                _currentScreen.value = KybScreen.DOCUMENTS
            }
            SessionCurrentStep.KYB_KEY_PEOPLE -> {
                _currentScreen.value = KybScreen.KEY_PEOPLE_CONFIRMATION
            }
            SessionCurrentStep.KYB_COMPANY_AML -> {
                _currentScreen.value = KybScreen.PROCESSING
            }
            SessionCurrentStep.KYB_REGISTRY -> {
                _currentScreen.value = KybScreen.SEARCH
            }
            else -> {
                // A step with no KYB screen leaves the flow through onComplete.
                completeKyb(step)
            }
        }
    }

    /**
     * This overload always uses onComplete and never onResponse.
     */
    private fun completeKyb(nextStep: SessionCurrentStep) {
        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[KybCoordinator] KYB flow complete, next step: ${nextStep.value}")
        }
        onComplete?.invoke(nextStep)
    }

    private fun completeKyb(response: NextStepResponse) {
        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[KybCoordinator] KYB flow complete, next step: ${response.nextStepEnum.value}")
        }
        // The callback is read into a local first; if neither callback is set, the exit has no
        // effect.
        val responseCallback = onResponse
        if (responseCallback != null) {
            responseCallback(response)
        } else {
            onComplete?.invoke(response.nextStepEnum)
        }
    }
}
