/*
 * Chooses which verification screen to compose from the current FlowState, and for step states
 * also picks the feature view from the SessionCurrentStep. Every input arrives as a Compose State,
 * so reading `.value` during composition makes the screen recompose when the coordinator updates
 * the flow, the feature list, the feature index or the completion settings. Feature views that
 * need their own coordinator keep it across recompositions with `remember` and start it from a
 * LaunchedEffect keyed on the step state. User actions go back through
 * VerificationCoordinator-backed callbacks or through `requestExit`.
 */
package me.didit.sdk.ui

import android.app.Activity
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import java.util.UUID
import me.didit.sdk.Configuration
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.localization.SupportedLanguage
import me.didit.sdk.core.nfc.NfcStepRegistry
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.document.DocumentCoordinator
import me.didit.sdk.features.document.ui.DocumentStepView
import me.didit.sdk.features.documentai.DocumentAiUploadManager
import me.didit.sdk.features.documentai.ui.DocumentAiStepView
import me.didit.sdk.features.email.EmailStepView
import me.didit.sdk.features.face.FaceCoordinator
import me.didit.sdk.features.face.ui.FaceStepView
import me.didit.sdk.features.kyb.KybCoordinator
import me.didit.sdk.features.kyb.ui.KybStepView
import me.didit.sdk.features.phone.PhoneStepView
import me.didit.sdk.features.poa.PoaCoordinator
import me.didit.sdk.features.poa.ui.PoaStepView
import me.didit.sdk.features.questionnaire.ui.QuestionnaireStepView
import me.didit.sdk.models.SessionStatus
import me.didit.sdk.models.session.CompletionDisplayMode
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.flow.ErrorConfig
import me.didit.sdk.ui.flow.FeatureType
import me.didit.sdk.ui.flow.FlowState
import me.didit.sdk.ui.flow.VerificationCoordinator
import me.didit.sdk.ui.screens.FeatureTransitionScreen
import me.didit.sdk.ui.screens.ResubmitInfoScreen
import me.didit.sdk.ui.screens.StartKYCScreen
import me.didit.sdk.ui.screens.VerificationDoneScreen
import me.didit.sdk.ui.screens.VerificationErrorScreen

/**
 * Main composable that routes to the appropriate step view based on flow state.
 */
@Composable
internal fun VerificationFlowContent(
    config: Configuration,
    requestExit: () -> Unit,
    flowState: State<FlowState>,
    verificationCoordinator: VerificationCoordinator,
    features: State<List<FeatureType>>,
    currentFeatureIndex: State<Int>,
    activity: Activity?,
    isBackendProcessing: State<Boolean>,
    sessionStatus: State<SessionStatus>,
    completionDisplayMode: State<CompletionDisplayMode>,
    errorConfig: State<ErrorConfig?>,
) {
    // The `when` is exhaustive over the FlowState subtypes it names; any other subtype falls to
    // the empty branch at the end and draws nothing.
    when (val state = flowState.value) {
        is FlowState.ResubmitInfo -> {
            // The method reference is bound to this coordinator instance, so Continue moves that
            // coordinator past the resubmit notice.
            ResubmitInfoScreen(onContinue = verificationCoordinator::proceedFromResubmitInfo)
        }

        is FlowState.Start -> {
            // The language shown is `config.languageLocale` when it is set; when it is null, the
            // device locale is mapped to a SupportedLanguage. The language handler is built from
            // `activity`, which may be null.
            StartKYCScreen(
                features = features.value,
                currentFeatureIndex = currentFeatureIndex.value,
                showLanguageSelector = config.showLanguageSelector,
                currentLanguage = config.languageLocale ?: SupportedLanguage.fromDeviceLocale(),
                onLanguageSelected = createLanguageChangeHandler(activity),
                onContinue = ProceedFromStartAction(verificationCoordinator),
                onClose = if (config.showCloseButton) requestExit else null,
            )
        }

        is FlowState.Transition -> {
            // The continue action captures this exact Transition state, so it acts on the step and
            // instance number that were on screen when it was created.
            FeatureTransitionScreen(
                featureStep = state.step,
                instanceNumber = state.instanceNumber,
                currentFeatureIndex = currentFeatureIndex.value,
                totalFeatures = features.value.size,
                onClose = if (config.showCloseButton) requestExit else null,
                onContinue = ProceedFromTransitionAction(verificationCoordinator, state),
            )
        }

        is FlowState.Step -> {
            // Step states are routed by `state.step`; several SessionCurrentStep values can share
            // one view, for example the four face-related steps.
            when (state.step) {
                SessionCurrentStep.OCR,
                SessionCurrentStep.OCR_BACK,
                -> {
                    // Wrapping in `key(state)` ties the remembered DocumentCoordinator to this
                    // state value. A move from OCR to OCR_BACK therefore drops the old coordinator
                    // and builds a new one instead of reusing it.
                    key(state) {
                        val documentCoordinator = remember { DocumentCoordinator() }
                        // The effect restarts only when `state` changes, so recomposition alone
                        // does not restart the document flow. The coroutine is cancelled when this
                        // branch leaves composition.
                        LaunchedEffect(state) {
                            verificationCoordinator.startDocumentFlow(
                                documentCoordinator = documentCoordinator,
                                step = state.step,
                            )
                        }

                        // `onComplete` does nothing here; the document step's progress is expected
                        // to come from the flow started in the effect above, not from the view.
                        DocumentStepView(
                            coordinator = documentCoordinator,
                            totalFeatures = features.value.size,
                            currentFeatureIndex = currentFeatureIndex.value,
                            onClose = if (config.showCloseButton) requestExit else null,
                            onExit = CancelAction(verificationCoordinator),
                            onComplete = NoOpAction,
                        )
                    }
                }

                // onBack always calls requestExit, even when showCloseButton hides the close
                // button.
                SessionCurrentStep.PHONE,
                SessionCurrentStep.PHONE_VERIFICATION,
                -> {
                    PhoneStepView(
                        totalFeatures = features.value.size,
                        currentFeatureIndex = currentFeatureIndex.value,
                        onClose = if (config.showCloseButton) requestExit else null,
                        onComplete = StepCompleteCallback(verificationCoordinator),
                        onResponse = StepResponseCallback(verificationCoordinator),
                        onBack = requestExit,
                    )
                }

                // onBack always calls requestExit, even when showCloseButton hides the close
                // button.
                SessionCurrentStep.EMAIL,
                SessionCurrentStep.EMAIL_VERIFICATION,
                -> {
                    EmailStepView(
                        totalFeatures = features.value.size,
                        currentFeatureIndex = currentFeatureIndex.value,
                        onClose = if (config.showCloseButton) requestExit else null,
                        onComplete = StepCompleteCallback(verificationCoordinator),
                        onResponse = StepResponseCallback(verificationCoordinator),
                        onBack = requestExit,
                    )
                }

                // NFC rendering is delegated to a registry rather than a view chosen here, and no
                // `onResponse` or back handler is passed.
                SessionCurrentStep.NFC -> {
                    NfcStepRegistry.Render(
                        currentFeatureIndex = currentFeatureIndex.value,
                        totalFeatures = features.value.size,
                        onClose = if (config.showCloseButton) requestExit else null,
                        onComplete = StepCompleteCallback(verificationCoordinator),
                    )
                }

                SessionCurrentStep.PROOF_OF_ADDRESS -> {
                    // Outside a `key`, this coordinator is remembered by position, so it survives
                    // recompositions while the flow stays on proof of address.
                    val poaCoordinator = remember { PoaCoordinator() }
                    // `createPoaStartAction` returns a function that takes the effect's
                    // CoroutineScope; calling it with `this` runs the start logic inside the
                    // effect, so it is cancelled when `state` changes.
                    LaunchedEffect(state) {
                        createPoaStartAction(
                            poaCoordinator = poaCoordinator,
                            coordinator = verificationCoordinator,
                        )(this)
                    }

                    // As with documents, completion is a no-op in the view.
                    PoaStepView(
                        coordinator = poaCoordinator,
                        totalFeatures = features.value.size,
                        currentFeatureIndex = currentFeatureIndex.value,
                        onClose = if (config.showCloseButton) requestExit else null,
                        onComplete = NoOpAction,
                    )
                }

                SessionCurrentStep.DOCUMENT_AI -> {
                    // The context is read during composition because `remember` cannot read a
                    // CompositionLocal inside its lambda. The upload manager is then created once
                    // for this branch.
                    val context = LocalContext.current
                    val documentAiManager =
                        remember { DocumentAiUploadManager(context) }
                    // The document list is read from session step data on each recomposition. A
                    // null result at any point in the chain gives an empty list, so the view
                    // always receives a non-null list.
                    val documents = DiditSdk.getSessionStepData()?.documentAiDocuments
                        ?: emptyList()

                    // This starts the upload flow in the effect's scope; it restarts when a new
                    // Step state arrives and is cancelled when the step leaves composition.
                    LaunchedEffect(state) {
                        createDocumentAiUploadAction(
                            documentAiUploadManager = documentAiManager,
                            coordinator = verificationCoordinator,
                        )(this)
                    }

                    DocumentAiStepView(
                        uploadManager = documentAiManager,
                        documents = documents,
                        totalFeatures = features.value.size,
                        currentFeatureIndex = currentFeatureIndex.value,
                        onClose = if (config.showCloseButton) requestExit else null,
                    )
                }

                SessionCurrentStep.QUESTIONNAIRE -> {
                    // When session step data or its questionnaire has no ID, a random UUID string
                    // is used instead, so the view never receives null.
                    val questionnaireId = DiditSdk.getSessionStepData()?.questionnaire?.questionnaireId
                        ?: UUID.randomUUID().toString()

                    // onBack exits the flow through requestExit without going through
                    // the coordinator.
                    QuestionnaireStepView(
                        questionnaireId = questionnaireId,
                        totalFeatures = features.value.size,
                        currentFeatureIndex = currentFeatureIndex.value,
                        onClose = if (config.showCloseButton) requestExit else null,
                        onComplete = StepCompleteCallback(verificationCoordinator),
                        onResponse = StepResponseCallback(verificationCoordinator),
                        onBack = requestExit,
                    )
                }

                SessionCurrentStep.FACE,
                SessionCurrentStep.LIVENESS,
                SessionCurrentStep.FACE_MATCH,
                SessionCurrentStep.AGE_ESTIMATION,
                -> {
                    // FACE, LIVENESS, FACE_MATCH and AGE_ESTIMATION share this branch position.
                    // Moving between them keeps the same FaceCoordinator, while the LaunchedEffect
                    // below restarts for each new state.
                    val faceCoordinator = remember { FaceCoordinator() }
                    LaunchedEffect(state) {
                        createFaceStartAction(
                            faceCoordinator = faceCoordinator,
                            coordinator = verificationCoordinator,
                        )(this)
                    }
                    // Keyed on the coordinator rather than the state, so the dispose callback runs
                    // when the face branch leaves composition, not on every step change inside it.
                    DisposableEffect(faceCoordinator) {
                        createFaceDisposeEffect(faceCoordinator)(this)
                    }

                    // Only this view receives the backend-processing flag, so it can reflect
                    // server work while the face capture is on screen.
                    FaceStepView(
                        coordinator = faceCoordinator,
                        currentFeatureIndex = currentFeatureIndex.value,
                        totalFeatures = features.value.size,
                        onClose = if (config.showCloseButton) requestExit else null,
                        isBackendProcessing = isBackendProcessing.value,
                    )
                }

                SessionCurrentStep.KYB_REGISTRY,
                SessionCurrentStep.KYB_COMPANY_AML,
                SessionCurrentStep.KYB_DOCUMENTS,
                SessionCurrentStep.KYB_KEY_PEOPLE,
                -> {
                    // As with the face steps, all four KYB steps reuse one remembered coordinator;
                    // the effect passes the current `state.step` each time it restarts.
                    val kybCoordinator = remember { KybCoordinator() }
                    LaunchedEffect(state) {
                        startKybFlow(
                            kybCoordinator = kybCoordinator,
                            step = state.step,
                            coordinator = verificationCoordinator,
                        )
                    }
                    KybStepView(
                        coordinator = kybCoordinator,
                        totalFeatures = features.value.size,
                        currentFeatureIndex = currentFeatureIndex.value,
                        onClose = if (config.showCloseButton) requestExit else null,
                    )
                }

                // These steps have no interactive view and go straight to the completion screen,
                // using the current session status and display mode.
                SessionCurrentStep.AML,
                SessionCurrentStep.DATABASE_VALIDATION,
                SessionCurrentStep.IP_ANALYSIS,
                -> {
                    VerificationDoneScreen(
                        status = sessionStatus.value,
                        onDone = FinishSuccessAction(verificationCoordinator),
                        mode = completionDisplayMode.value,
                    )
                }

                else -> {
                    // An unrecognised step draws nothing. The warning, which includes the raw step
                    // value, is logged only when SDK logging is enabled.
                    if (SdkLogger.isEnabled) {
                        Log.w("DiditSDK", "[VerificationFlow] Unknown step type: ${state.step.value}")
                    }
                }
            }
        }

        is FlowState.Done -> {
            // Auto-close path: no completion screen is shown
            if (config.closeOnComplete) {
                // Keyed on Unit, the finish call runs once each time this branch enters
                // composition and is not repeated on recomposition.
                LaunchedEffect(Unit) {
                    verificationCoordinator.finishWithSuccessFlow()
                }
            } else {
                // When `closeOnComplete` is false, the user closes the flow from this screen, and
                // Done triggers the coordinator's success callback.
                VerificationDoneScreen(
                    status = sessionStatus.value,
                    onDone = FinishSuccessCallback(verificationCoordinator),
                    mode = completionDisplayMode.value,
                )
            }
        }

        is FlowState.Error -> {
            // A null error config shows ErrorConfig.DEFAULT, so the error screen always has
            // content. Retry and exit both go through the coordinator.
            VerificationErrorScreen(
                errorConfig = errorConfig.value ?: ErrorConfig.DEFAULT,
                onRetry = RetryAction(verificationCoordinator),
                onExit = CancelCallback(verificationCoordinator),
            )
        }

        else -> {
        }
    }
}
