/*
 * Runs the ID-methods step as a state machine that publishes its screen, typed lookup values,
 * attempt counts and wallet URL as StateFlows for a UI. User actions start coroutines in the given
 * scope that call the transport, and IdMethodsModel turns each answer into the next screen or a
 * completion. A lookup POST whose answer is uncertain is checked against the lookup-status
 * endpoint before any new POST, using unresolvedLookup and lastLookupVerificationId as shared
 * memory. A wallet sign-in fetches an authorize URL, then polls the wallet status every two
 * seconds. start loads the configuration first, and stop cancels every job.
 */
package me.didit.sdk.features.idmethods

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.network.ApiConfig
import me.didit.sdk.core.network.ApiException
import me.didit.sdk.core.network.StepRecovery
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.SessionStatus
import me.didit.sdk.models.session.CountryIdMethods
import me.didit.sdk.models.session.LookupRequestField
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.models.session.SessionStepData
import me.didit.sdk.models.session.WalletProvider

/**
 * Drives the id_methods step: the ID lookup, the wallet sign-in and the
 * hand-over to document capture. A lookup whose answer was lost is
 * reconciled against the recorded lookup status before anything is posted
 * again.
 */
internal class IdMethodsCoordinator(
    private val scope: CoroutineScope,
    private val transport: IdMethodsTransport = IdMethodsApi,
    private val sessionToken: () -> String? = { DiditSdk.sessionToken },
    private val sleep: suspend (Long) -> Unit = { delay(it) },
    private val refreshCurrentStep: suspend () -> SessionStepData? = {
        StepRecovery.refreshCurrentStepUntilSuccess(reason = "id_methods")
    },
    private val recordSessionOutcome: (
        SessionCurrentStep,
        SessionStatus,
    ) -> Unit = { currentStep, status ->
        DiditSdk.getSessionStepData()?.let { previous ->
            DiditSdk.updateSessionStepData(
                previous
                    .withUpdatedCurrentStep(currentStep)
                    .withUpdatedStatus(status),
            )
        }
    },
) {
    // The single source of navigation: every branch below ends by writing a screen here or by
    // handing off through a callback.
    private val _screen = MutableStateFlow<IdMethodScreen>(IdMethodScreen.Entry)
    val screen: StateFlow<IdMethodScreen> = _screen.asStateFlow()

    // Field key to typed value; the whole map is sent with each lookup POST, and it is cleared
    // only when start switches country.
    private val _lookupValues = MutableStateFlow<Map<String, String>>(emptyMap())
    val lookupValues: StateFlow<Map<String, String>> = _lookupValues.asStateFlow()

    // Not reset by start, so attempts carry over a country change; handleLookupResult takes the
    // server's count when given, else adds one.
    private val _attemptsUsed = MutableStateFlow(0)
    val attemptsUsed: StateFlow<Int> = _attemptsUsed.asStateFlow()

    private val _isSubmitting = MutableStateFlow(false)
    val isSubmitting: StateFlow<Boolean> = _isSubmitting.asStateFlow()

    // The failure kind shown on the lookup failure screen; handleLookupResult narrows every result
    // to PROVIDER_ERROR or NO_MATCH.
    private val _lookupFailure = MutableStateFlow(LookupOutcome.NO_MATCH)
    val lookupFailure: StateFlow<LookupOutcome> = _lookupFailure.asStateFlow()

    private val _authorizeUrl = MutableStateFlow<String?>(null)
    val authorizeUrl: StateFlow<String?> = _authorizeUrl.asStateFlow()

    private val _configuration = MutableStateFlow(IdMethodsConfiguration())
    val configuration: StateFlow<IdMethodsConfiguration> = _configuration.asStateFlow()

    // Null until a lookup result carries a cap; maxAttempts and the retry checks fall back to the
    // workflow value while it is null.
    private val _reportedMaxAttempts = MutableStateFlow<Int?>(null)
    val reportedMaxAttempts: StateFlow<Int?> = _reportedMaxAttempts.asStateFlow()

    // Gates retryLookup; recomputed after every result or failure, and forced to true while a
    // matched lookup is held.
    private val _lookupRetryAllowed = MutableStateFlow(true)
    val lookupRetryAllowed: StateFlow<Boolean> = _lookupRetryAllowed.asStateFlow()

    // Hand-offs to the owner: a chosen document type, a server next-step response, or the session
    // step reached after this step ends; each is a no-op while unset.
    var onDocumentSelected: ((DocumentType) -> Unit)? = null
    var onResponse: ((NextStepResponse) -> Unit)? = null
    var onComplete: ((SessionCurrentStep) -> Unit)? = null

    private val returnUrl: String get() = ApiConfig.webUrl + "/sdk-result"
    private val entry: CountryIdMethods get() = _configuration.value.entry
    private val countryCode: String get() = _configuration.value.countryCode
    private val documentTypes: List<DocumentType> get() = _configuration.value.documentTypes

    // Handles to the running coroutines so navigation and stop can cancel them; completionJob is
    // separate because it is launched from inside the poll job.
    private var pollJob: Job? = null
    private var walletStartJob: Job? = null
    private var lookupJob: Job? = null
    private var completionJob: Job? = null
    private var walletVerificationId: String? = null
    // Verification id of the last answered lookup; reconcileLookup compares a status record
    // against it to tell a stale record from this POST's answer.
    private var lastLookupVerificationId: String? = null
    // Bumped by cancelWalletStart; a wallet start result is applied only if the generation it
    // captured still matches.
    private var walletStartGeneration = 0
    // Non-null means the last lookup ended without a trusted answer, so the next submit asks the
    // status endpoint before posting again.
    private var unresolvedLookup: UnresolvedLookup? = null
    // Plain flag guarding against double submits; set before the job launches so a second tap in
    // the same frame returns early.
    private var submitInFlight = false

    fun start(
        entry: CountryIdMethods,
        countryCode: String,
        documentTypes: List<DocumentType>,
        canChangeCountry: Boolean = false,
    ) {
        // Compared with the configuration that is about to be replaced; on the first call the
        // default configuration's country is the one compared.
        val countryChanged = this.countryCode != countryCode
        _configuration.value = IdMethodsConfiguration(
            entry = entry,
            countryCode = countryCode,
            documentTypes = documentTypes,
            canChangeCountry = canChangeCountry,
        )
        // A re-start for the same country would silently wipe what the user
        // typed while the lookup screen is visible.
        if (!countryChanged) return
        // A new country invalidates any wallet, lookup or polling work tied to the old one, so all
        // of it is cancelled before the state is reset.
        stopPolling()
        cancelWalletStart()
        cancelLookup()
        _lookupValues.value = emptyMap()
        _reportedMaxAttempts.value = null
        // The reported cap was just cleared, so this check uses only the entry's own limits and
        // the attempts already used.
        _lookupRetryAllowed.value = IdMethodsModel.canRetryLookup(entry, _attemptsUsed.value)
        _authorizeUrl.value = null
        walletVerificationId = null
        // IdMethodsModel may have no preferred first screen for these groups, in which case the
        // method list is shown.
        open(IdMethodsModel.initialScreen(groups(), canChangeCountry) ?: IdMethodScreen.Entry)
    }

    private fun open(initial: IdMethodScreen) {
        // The wallet launch has to actually fetch an authorize URL rather
        // than just show the launch state.
        if (initial is IdMethodScreen.WalletLaunch) {
            // startWalletSignIn sets the WalletLaunch screen itself, after cancelling any earlier
            // start.
            startWalletSignIn(initial.providerId)
        } else {
            _screen.value = initial
        }
    }

    fun groups(): List<MethodGroup> = _configuration.value.groups()

    fun documentGroups(): List<MethodGroup> = _configuration.value.documentGroups()

    fun lookupFields(): List<LookupRequestField> = _configuration.value.lookupFields()

    fun lookupConsent(): String? = _configuration.value.lookupConsent()

    /** Server-reported attempt cap, falling back to the workflow default. */
    fun maxAttempts(): Int = _configuration.value.maxAttempts(_reportedMaxAttempts.value)

    fun canFallBackToDocument(method: IdVerificationMethod): Boolean =
        _configuration.value.canFallBackToDocument(method)

    fun isWalletPicker(): Boolean = _configuration.value.isWalletPicker

    fun provider(providerId: String): WalletProvider = _configuration.value.provider(providerId)

    fun hasAlternativeMethod(
        current: IdVerificationMethod,
        currentProviderId: String? = null,
    ): Boolean = _configuration.value.hasAlternativeMethod(current, currentProviderId)

    // Drops wallet state and polling but leaves a running lookup job alone; its result still sets
    // the screen when it arrives.
    fun goToEntry() {
        stopPolling()
        cancelWalletStart()
        walletVerificationId = null
        _authorizeUrl.value = null
        _screen.value = IdMethodScreen.Entry
    }

    fun goToDocuments() {
        stopPolling()
        // With exactly one document type the chooser is skipped and capture starts directly; zero
        // or several types show the chooser.
        val onlyDocument = documentTypes.singleOrNull()
        if (onlyDocument != null) {
            onDocumentSelected?.invoke(onlyDocument)
        } else {
            _screen.value = IdMethodScreen.DocumentChooser
        }
    }

    fun select(option: MethodOption) {
        when (option) {
            is MethodOption.Document -> {
                onDocumentSelected?.invoke(option.documentType)
            }
            is MethodOption.IdLookup -> {
                _screen.value = IdMethodScreen.LookupForm
            }
            is MethodOption.Wallet -> {
                // Coming-soon providers are listed but tapping them does nothing.
                if (!option.provider.isComingSoon) startWalletSignIn(option.provider.id)
            }
            else -> {
                // Other options carry no action.
            }
        }
    }

    fun backToLookupForm() {
        _screen.value = IdMethodScreen.LookupForm
    }

    fun retryLookup() {
        // Ignored once the attempt limit or the last result forbids another try, leaving the user
        // on the failure screen.
        if (!_lookupRetryAllowed.value) return
        _screen.value = IdMethodScreen.LookupForm
    }

    fun updateLookupValue(key: String, value: String) {
        // Builds a new map so the StateFlow emits; writing the value a key already holds gives an
        // equal map and no emission.
        _lookupValues.value = _lookupValues.value + (key to value)
    }

    fun continueFromForm() {
        // A lookup that needs a selfie goes through the intro and capture screens, and the capture
        // later calls submitLookup with the image.
        if (entry.idLookup.needsSelfie) {
            _screen.value = IdMethodScreen.LookupSelfieIntro
        } else {
            submitLookup(selfie = null)
        }
    }

    fun continueToSelfieCapture() {
        _screen.value = IdMethodScreen.LookupSelfie
    }

    fun submitLookup(selfie: String?) {
        // Without a token the flag is never set, so failLookup runs and the user can submit again.
        if (submitInFlight) return
        val token = sessionToken()
        if (!token.isNullOrEmpty()) {
            submitInFlight = true
            _isSubmitting.value = true
            lookupJob = scope.launch {
                // A pending unresolved lookup is resolved first; only a NotProcessed verdict from
                // either path leads to a fresh POST.
                val reconciliation = if (unresolvedLookup != null) {
                    reconcileLookup(token)
                } else {
                    LookupReconciliation.NotProcessed
                }
                val answer = when (reconciliation) {
                    is LookupReconciliation.Answer -> reconciliation
                    // postLookup can itself return any of the three verdicts, so this result is
                    // matched again below.
                    LookupReconciliation.NotProcessed -> postLookup(token, selfie)
                    LookupReconciliation.Unresolved -> reconciliation
                }
                when (answer) {
                    is LookupReconciliation.Answer -> {
                        unresolvedLookup = null
                        handleLookupResponse(answer.response)
                    }
                    LookupReconciliation.NotProcessed -> {
                        unresolvedLookup = null
                        failLookup(LookupOutcome.PROVIDER_ERROR)
                    }
                    // A held match keeps its marker so the next submit reconciles it again;
                    // anything else is marked as a lost POST.
                    LookupReconciliation.Unresolved ->
                        if (unresolvedLookup == UnresolvedLookup.HELD_MATCH) {
                            holdMatchedLookup()
                        } else {
                            unresolvedLookup = UnresolvedLookup.LOST_POST
                            failLookup(LookupOutcome.PROVIDER_ERROR)
                        }
                }
                // Reached only when the job is not cancelled; cancelLookup resets these same
                // fields for the cancelled case.
                lookupJob = null
                submitInFlight = false
                _isSubmitting.value = false
            }
        } else {
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[IdMethodsCoordinator] Cannot submit lookup without a session token")
            }
            // Shows the lookup failure screen right away, and no attempt is counted because
            // nothing was posted.
            failLookup(LookupOutcome.PROVIDER_ERROR)
        }
    }

    // Verdict on whether a lookup is answered, was never processed and can be posted, or is
    // unknown and must not be posted again.
    private sealed class LookupReconciliation {
        /** The lookup was answered. */
        data class Answer(val response: IdLookupResponse) : LookupReconciliation()

        /** The lookup was never processed, so it can be posted. */
        object NotProcessed : LookupReconciliation()

        /** No usable answer or the status was refused; posting again is not safe. */
        object Unresolved : LookupReconciliation()
    }

    // A POST that returns Pending is followed by status polling; a failure is sorted by
    // recoverLookup; any other answer is used as is.
    private suspend fun postLookup(sessionToken: String, selfie: String?): LookupReconciliation {
        val answered = transport.submitLookup(sessionToken, countryCode, _lookupValues.value, selfie)
        return answered.fold(
            onFailure = { error -> recoverLookup(sessionToken, error) },
            onSuccess = { response ->
                when (response) {
                    is IdLookupResponse.Pending -> reconcileLookup(sessionToken)
                    else -> LookupReconciliation.Answer(response)
                }
            },
        )
    }

    private suspend fun recoverLookup(sessionToken: String, error: Throwable): LookupReconciliation {
        val outcome = StepRecovery.classify(error)
        // For example a 409 gives exhaustedRejection true, so reconcileLookup accepts the status
        // record even if it has the previous attempt's id.
        val exhaustedRejection = (error as? ApiException)?.statusCode ==
            ATTEMPTS_EXHAUSTED_STATUS
        // An exhaustion rejection (HTTP 409) may still carry this POST's
        // answer, so it is reconciled like a lost answer.
        return if (outcome == StepRecovery.PostFailureOutcome.RECOVER_SESSION || exhaustedRejection) {
            if (SdkLogger.isEnabled) {
                Log.i("DiditSDK", "[IdMethodsCoordinator] Lookup answer lost, reconciling: ${error.message}")
            }
            reconcileLookup(sessionToken, rejectedAsExhausted = exhaustedRejection)
        } else {
            // Any other failure means the lookup was never processed.
            if (SdkLogger.isEnabled) {
                Log.d(
                    "DiditSDK",
                    "[IdMethodsCoordinator] Lookup never processed ($outcome): ${error.message}",
                )
            }
            LookupReconciliation.NotProcessed
        }
    }

    // Waits on the lookup-status endpoint through StepRecovery.untilAnswered, with the injected
    // sleep, and maps the final answer to a reconciliation verdict.
    private suspend fun reconcileLookup(
        sessionToken: String,
        rejectedAsExhausted: Boolean = false,
    ): LookupReconciliation {
        val recovered = StepRecovery.untilAnswered(
            reason = "id_lookup",
            sleep = sleep,
        ) {
            // The block returns null for pending, throttled or non-4xx results and a typed answer
            // otherwise.
            transport.lookupStatus(sessionToken).fold(
                onSuccess = { response ->
                    when (response) {
                        is IdLookupResponse.Pending -> null
                        is IdLookupResponse.StepAdvanced ->
                            LookupStatusAnswer.Advanced(response.response)
                        is IdLookupResponse.Attempt ->
                            LookupStatusAnswer.Answered(response.result)
                    }
                },
                onFailure = { error ->
                    when ((error as? ApiException)?.statusCode) {
                        // 404 and 429 are matched before the 400..499 range, so a 404 means no
                        // lookup exists and a 403 counts as Refused.
                        NO_LOOKUP_STATUS -> LookupStatusAnswer.NoLookup
                        THROTTLED_STATUS -> null
                        in 400..499 -> LookupStatusAnswer.Refused
                        else -> null
                    }
                },
            )
        }
        // A null result or a refused status both become Unresolved, so no second POST is sent.
        return when (recovered) {
            null, LookupStatusAnswer.Refused -> LookupReconciliation.Unresolved
            LookupStatusAnswer.NoLookup -> LookupReconciliation.NotProcessed
            is LookupStatusAnswer.Advanced ->
                // The workflow already advanced past the lookup.
                LookupReconciliation.Answer(IdLookupResponse.StepAdvanced(recovered.response))
            is LookupStatusAnswer.Answered -> {
                // Unless the POST was rejected as exhausted, a non-terminal
                // record from the previous attempt means this POST was never
                // processed.
                val fromOurPost = rejectedAsExhausted ||
                    recovered.result.verificationId == null ||
                    recovered.result.verificationId != lastLookupVerificationId ||
                    recovered.result.nextAction == LookupNextAction.COMPLETE
                // Example: the last attempt recorded id v1 with NO_MATCH; a status record for v1
                // whose action is not COMPLETE is that old attempt, so NotProcessed lets the POST
                // go out.
                if (fromOurPost) {
                    LookupReconciliation.Answer(IdLookupResponse.Attempt(recovered.result))
                } else {
                    LookupReconciliation.NotProcessed
                }
            }
        }
    }

    // A Pending that reaches here is treated as a provider error.
    private suspend fun handleLookupResponse(response: IdLookupResponse) {
        when (response) {
            is IdLookupResponse.StepAdvanced -> onResponse?.invoke(response.response)
            is IdLookupResponse.Attempt -> handleLookupResult(response.result)
            is IdLookupResponse.Pending -> failLookup(LookupOutcome.PROVIDER_ERROR)
        }
    }

    private suspend fun handleLookupResult(result: IdLookupResult) {
        // Kept when the result has no id, so the comparison in reconcileLookup still uses the last
        // known one.
        if (result.verificationId != null) lastLookupVerificationId = result.verificationId
        // Example: the server omits the count and 1 attempt was used locally, so this becomes 2.
        val attemptsUsed = result.attemptsUsed ?: (_attemptsUsed.value + 1)
        _attemptsUsed.value = attemptsUsed
        result.maxAttempts?.let { _reportedMaxAttempts.value = it }
        _lookupRetryAllowed.value = IdMethodsModel.canRetryAfterLookup(
            entry = entry,
            nextAction = result.nextAction,
            attemptsUsed = attemptsUsed,
            reportedMaxAttempts = _reportedMaxAttempts.value,
        )
        // Any outcome other than PROVIDER_ERROR is shown as NO_MATCH.
        _lookupFailure.value = if (result.outcome == LookupOutcome.PROVIDER_ERROR) {
            LookupOutcome.PROVIDER_ERROR
        } else {
            LookupOutcome.NO_MATCH
        }
        when (
            val destination = IdMethodsModel.screenAfterLookup(
                entry = entry,
                documentTypes = documentTypes,
                nextAction = result.nextAction,
                attemptsUsed = attemptsUsed,
                reportedMaxAttempts = _reportedMaxAttempts.value,
            )
        ) {
            is IdMethodDestination.Complete -> completeLookup(result)
            is IdMethodDestination.Screen -> _screen.value = destination.screen
        }
    }

    private suspend fun completeLookup(result: IdLookupResult) {
        // A next step sent with the result wins over every other route to completion.
        result.nextStep?.let {
            onResponse?.invoke(it)
            return
        }
        if (result.nextAction == LookupNextAction.DECLINE) {
            // A declined lookup ends the session; the decline is recorded
            // locally if the session cannot confirm it yet.
            completeFromSession(currentStep = result.nextStepName, declined = true)
            return
        }
        // Re-read the session to learn which step follows the lookup.
        val refreshed = refreshCurrentStep()
        // The refreshed session step is preferred, and the result's step name is only a fallback.
        val currentStep = refreshed?.currentStep ?: result.nextStepName?.let { SessionCurrentStep.from(it) }
        if (currentStep == null || isIdStep(currentStep)) {
            // The next step is unknown, or the session still points back at
            // the ID capture this lookup just satisfied.
            holdMatchedLookup()
        } else {
            onComplete?.invoke(currentStep)
        }
    }

    private fun holdMatchedLookup() {
        // Keep the match so the next submit reconciles it instead of posting
        // again.
        if (SdkLogger.isEnabled) {
            Log.w(
                "DiditSDK",
                "[IdMethodsCoordinator] Lookup matched but the workflow has not advanced; holding the match",
            )
        }
        // Set even when this match came from reconciliation, so the hold survives any number of
        // retries.
        unresolvedLookup = UnresolvedLookup.HELD_MATCH
        _lookupFailure.value = LookupOutcome.PROVIDER_ERROR
        // Retry is allowed regardless of the attempt count, because a retry only reconciles the
        // held match and sends no new POST.
        _lookupRetryAllowed.value = true
        _screen.value = IdMethodScreen.LookupFailed
    }

    /** Whether the step is the ID document capture, front or back. */
    private fun isIdStep(step: SessionCurrentStep): Boolean =
        step == SessionCurrentStep.OCR || step == SessionCurrentStep.OCR_BACK

    private fun cancelLookup() {
        // A cancelled job stops at its next suspension point and skips the resets at the end of
        // its block, so they are repeated here.
        lookupJob?.cancel()
        lookupJob = null
        submitInFlight = false
        _isSubmitting.value = false
    }

    private fun failLookup(outcome: LookupOutcome) {
        _lookupFailure.value = outcome
        // Unlike start, this check includes the server-reported cap when one is known.
        _lookupRetryAllowed.value =
            IdMethodsModel.canRetryLookup(entry, _attemptsUsed.value, _reportedMaxAttempts.value)
        _screen.value = IdMethodsModel.screenAfterLookupFailure(
            entry = entry,
            documentTypes = documentTypes,
            attemptsUsed = _attemptsUsed.value,
            reportedMaxAttempts = _reportedMaxAttempts.value,
        )
    }

    fun startWalletSignIn(providerId: String) {
        stopPolling()
        cancelWalletStart()
        walletVerificationId = null
        _authorizeUrl.value = null
        _screen.value = IdMethodScreen.WalletLaunch(providerId)
        val token = sessionToken()
        if (!token.isNullOrEmpty()) {
            // Captured after cancelWalletStart has bumped the counter, so only a later cancel or
            // restart makes this result stale.
            val generation = walletStartGeneration
            walletStartJob = scope.launch {
                val result = transport.startWallet(
                    sessionToken = token,
                    walletId = providerId,
                    country = countryCode,
                    device = WalletDevice.SAME_DEVICE,
                    returnUrl = returnUrl,
                )
                // A result from a start that was cancelled or replaced is
                // stale.
                if (generation != walletStartGeneration) return@launch
                walletStartJob = null
                // Success stores the verification id before polling starts, because startPolling
                // returns early without it.
                result.fold(
                    onSuccess = { response ->
                        walletVerificationId = response.walletVerificationId
                        _authorizeUrl.value = response.authorizeUrl
                        startPolling()
                    },
                    onFailure = {
                        failWallet(providerId)
                    },
                )
            }
        } else {
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[IdMethodsCoordinator] Cannot start a wallet sign-in without a session token")
            }
            failWallet(providerId)
        }
    }

    private fun cancelWalletStart() {
        // Bumped before cancelling so that a transport call which finishes despite the cancel is
        // still ignored.
        walletStartGeneration += 1
        walletStartJob?.cancel()
        walletStartJob = null
    }

    fun didOpenWallet(providerId: String) {
        _screen.value = IdMethodScreen.WalletWaiting(providerId)
        // If the start request has not returned yet, startPolling returns early and the start's
        // success path begins polling instead.
        startPolling()
    }

    private fun failWallet(providerId: String) {
        stopPolling()
        _screen.value = IdMethodsModel.screenAfterWalletStartFailure(providerId)
    }

    private fun startPolling() {
        // Polling needs both the verification id and a token; without either it silently does not
        // start.
        val verificationId = walletVerificationId ?: return
        val token = sessionToken() ?: return
        // An active poll is reused, so both didOpenWallet and a successful start can call this
        // without adding a second loop.
        if (pollJob?.isActive == true) return
        pollJob = scope.launch {
            while (isActive) {
                transport.walletStatus(token, verificationId).fold(
                    onSuccess = { result ->
                        if (handleWalletStatus(result)) return@launch
                    },
                    onFailure = { error ->
                        if (SdkLogger.isEnabled) {
                            Log.d("DiditSDK", "[IdMethodsCoordinator] Wallet status poll failed: ${error.message}")
                        }
                    },
                )
                // Failed polls are only logged, so a transient error retries after the same two
                // seconds until a status ends the loop or the job is cancelled.
                delay(2_000L)
            }
        }
    }

    /** Returns true when polling should stop. */
    private fun handleWalletStatus(result: WalletStatusResult): Boolean = when (result) {
        is WalletStatusResult.StepAdvanced -> {
            // Cancels the poll job this code runs in; returning true also leaves the loop.
            stopPolling()
            onResponse?.invoke(result.response)
            true
        }
        is WalletStatusResult.Status -> {
            if (result.outcome == WalletOutcome.PENDING) {
                false
            } else {
                // Fall back to the provider on screen when the status does
                // not name one.
                val destinationProviderId = result.provider.id.ifEmpty { activeWalletProviderId() }
                when (
                    val destination = IdMethodsModel.screenAfterWallet(
                        entry = entry,
                        documentTypes = documentTypes,
                        nextAction = result.nextAction,
                        providerId = destinationProviderId,
                    )
                ) {
                    is IdMethodDestination.Complete -> {
                        // This runs inside the poll job, so that job is only
                        // dropped, and the completion gets a job of its own.
                        pollJob = null
                        completionJob = scope.launch {
                            completeFromSession(
                                currentStep = result.currentStep,
                                declined = result.nextAction == WalletNextAction.DECLINE,
                            )
                        }
                        true
                    }
                    // Keep polling while the wallet is still being waited on.
                    is IdMethodDestination.Screen -> {
                        // IdMethodsModel returning the waiting screen means the wallet has not
                        // finished, so the loop continues without changing the screen.
                        if (destination.screen is IdMethodScreen.WalletWaiting) {
                            false
                        } else {
                            stopPolling()
                            _screen.value = destination.screen
                            true
                        }
                    }
                }
            }
        }
    }

    /**
     * Finishes the id_methods step from a fresh session read. A decline the
     * session does not report as final is recorded locally before finishing.
     */
    private suspend fun completeFromSession(currentStep: String?, declined: Boolean) {
        // The session is re-read for both the lookup path and the wallet path, whether or not the
        // outcome was a decline.
        val refreshed = refreshCurrentStep()
        val status = refreshed?.status
        // A decline the session already reports as final is not recorded again; it falls through
        // to use the refreshed step.
        if (declined && (status == null || !status.isFinal)) {
            if (SdkLogger.isEnabled) {
                Log.w(
                    "DiditSDK",
                    "[IdMethodsCoordinator] Declined session could not be re-read; recording the decline",
                )
            }
            recordSessionOutcome(SessionCurrentStep.FINISHED, SessionStatus.DECLINED)
            onComplete?.invoke(SessionCurrentStep.FINISHED)
            return
        }
        // Prefer the refreshed step; fall back to the given step name.
        val outcome = refreshed?.currentStep
            ?: currentStep?.let { SessionCurrentStep.from(it) }
            ?: SessionCurrentStep.UNKNOWN
        // Example: no refresh and a step name of null gives UNKNOWN, so the owner is always told
        // something.
        onComplete?.invoke(outcome)
    }

    // The provider of the wallet screen on display, or empty when none is.
    private fun activeWalletProviderId(): String = when (
        val currentScreen = _screen.value
    ) {
        is IdMethodScreen.WalletLaunch -> currentScreen.providerId
        is IdMethodScreen.WalletWaiting -> currentScreen.providerId
        is IdMethodScreen.WalletFailed -> currentScreen.providerId
        else -> ""
    }

    // Cancels all four jobs; the screen and typed values are kept, so a later start for the same
    // country resumes from them.
    fun stop() {
        stopPolling()
        cancelWalletStart()
        cancelLookup()
        completionJob?.cancel()
        completionJob = null
    }

    private fun stopPolling() {
        pollJob?.cancel()
        pollJob = null
    }

    // Raw answer from one status read, before reconcileLookup turns it into a verdict.
    private sealed class LookupStatusAnswer {
        data class Answered(val result: IdLookupResult) : LookupStatusAnswer()
        data class Advanced(val response: NextStepResponse) : LookupStatusAnswer()
        object NoLookup : LookupStatusAnswer()
        object Refused : LookupStatusAnswer()
    }

    // LOST_POST marks a POST with no trusted answer; HELD_MATCH marks a match whose workflow did
    // not advance. Both make the next submit reconcile first.
    private enum class UnresolvedLookup {
        LOST_POST,
        HELD_MATCH,
    }

    private companion object {
        /**
         * HTTP statuses from the lookup endpoints: 404 means no lookup is recorded, 409 is the
         * attempts-exhausted rejection, and 429 is throttling, which keeps the status wait going.
         */
        const val NO_LOOKUP_STATUS = 404
        const val ATTEMPTS_EXHAUSTED_STATUS = 409
        const val THROTTLED_STATUS = 429
    }
}
