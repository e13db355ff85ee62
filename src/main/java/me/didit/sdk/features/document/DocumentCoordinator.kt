package me.didit.sdk.features.document

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.network.EventService
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.document.upload.DocumentUploadManager
import me.didit.sdk.features.idmethods.IdMethodsCoordinator
import me.didit.sdk.features.idmethods.IdMethodsModel
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep
import me.didit.sdk.models.SessionEventType
import me.didit.sdk.models.session.ImageCaptureMethod
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.models.session.SessionStepData

/**
 * Coordinator for the document verification flow.
 * Manages navigation between document selection, scanning, upload, and processing screens.
 */
class DocumentCoordinator internal constructor(
    idMethods: IdMethodsCoordinator? = null,
) : ViewModel() {

    /** Sub-coordinator for the ID Methods sub-flow. */
    internal val idMethods: IdMethodsCoordinator = idMethods ?: IdMethodsCoordinator(viewModelScope)

    // Current screen state
    private val _currentScreen = MutableStateFlow(DocumentScreen.SELECT)
    val currentScreen: StateFlow<DocumentScreen> = _currentScreen.asStateFlow()

    // Selected document and country from Document Selection
    private val _selectedDocumentType = MutableStateFlow<DocumentType?>(null)
    val selectedDocumentType: StateFlow<DocumentType?> = _selectedDocumentType.asStateFlow()

    private val _selectedCountryCode = MutableStateFlow<String?>(null)
    val selectedCountryCode: StateFlow<String?> = _selectedCountryCode.asStateFlow()

    private val _requiresBackScan = MutableStateFlow(true)
    val requiresBackScan: StateFlow<Boolean> = _requiresBackScan.asStateFlow()

    // Captured images (from scanning, upload, or camera)
    private val _frontImage = MutableStateFlow<ByteArray?>(null)
    val frontImage: StateFlow<ByteArray?> = _frontImage.asStateFlow()

    private val _backImage = MutableStateFlow<ByteArray?>(null)
    val backImage: StateFlow<ByteArray?> = _backImage.asStateFlow()

    // Front camera image captured during document flow
    private val _frontCameraImage = MutableStateFlow<ByteArray?>(null)
    val frontCameraImage: StateFlow<ByteArray?> = _frontCameraImage.asStateFlow()

    // The most recent captured document (not yet analyzed)
    private val _capturedDocument = MutableStateFlow<CapturedDocument?>(null)
    val capturedDocument: StateFlow<CapturedDocument?> = _capturedDocument.asStateFlow()

    // Lazy-initialized upload manager (created when first accessed)
    val uploadManager: DocumentUploadManager by lazy {
        // Reading uploadManager before DiditSdk has an application context throws
        // IllegalStateException. reset() and retryCapture() both touch it, so they throw in that
        // state too.
        val context = DiditSdk.getApplicationContext()
            ?: throw IllegalStateException("DiditSdk must be initialized before using DocumentCoordinator")
        DocumentUploadManager(context)
    }

    // Session state from API - tracks which API step we're processing
    private var apiStep: SessionCurrentStep = SessionCurrentStep.OCR
    private var isResuming = false
    private var sessionStepData: SessionStepData? = null

    // Completion callback (legacy)
    private var onComplete: ((SessionCurrentStep) -> Unit)? = null

    // Response callback (has full NextStepResponse data)
    private var onResponse: ((NextStepResponse) -> Unit)? = null

    /**
     * Start the document flow with resume state.
     *
     * When only one country and one document are allowed, document selection is skipped.
     *
     * @param fromApiStep The current step from session state
     * @param stepData Optional session step data; falls back to DiditSdk.sessionStepData
     */
    internal fun start(
        fromApiStep: SessionCurrentStep,
        stepData: SessionStepData? = null,
    ) {
        apiStep = fromApiStep
        // An explicit stepData wins. Otherwise the SDK-wide session data is used. If both are
        // null, capture falls back to CAMERA_SCAN only and auto-skip is off.
        sessionStepData = stepData ?: DiditSdk.getSessionStepData()

        // Get allowed capture methods from session state
        val allowedMethods = sessionStepData?.imageCaptureMethodsAllowed
            ?: listOf(ImageCaptureMethod.CAMERA_SCAN)

        // Only OCR and OCR_BACK set isResuming and read session values. Any other step shows
        // SELECT and leaves earlier selections and isResuming as they were.
        when (fromApiStep) {
            SessionCurrentStep.OCR -> {
                // Start from document selection
                isResuming = false
                // This runs before auto-skip, so an auto-selected document and country replace the
                // session's documentType and country.
                populateFromSessionState()

                // Check auto-skip conditions
                val autoSelection = checkAutoSkipConditions()
                if (autoSelection != null) {
                    _selectedDocumentType.value = autoSelection.first
                    _selectedCountryCode.value = autoSelection.second
                    // Also update DiditSdk.selectedDocumentCountry
                    DiditSdk.setSelectedDocumentCountry(autoSelection.second)
                    // Kept in step with the selected type so the UI knows whether a back side is
                    // needed.
                    _requiresBackScan.value = autoSelection.first.requiresBackScan

                    if (SdkLogger.isEnabled) {
                        Log.i("DiditSDK", "[DocumentCoordinator] Auto-skipping document selection: " +
                                "single country (${autoSelection.second}) and single document (${autoSelection.first.code})")
                    }

                    // Navigate to appropriate capture screen
                    if (allowedMethods.contains(ImageCaptureMethod.UPLOAD)) {
                        // When UPLOAD is allowed, the upload screen comes first even if camera
                        // scan is also allowed.
                        _currentScreen.value = DocumentScreen.UPLOAD_FRONT
                    } else {
                        _currentScreen.value = DocumentScreen.FRONT_SCAN
                    }
                } else {
                    _currentScreen.value = DocumentScreen.SELECT
                }
            }
            // When resuming, the front was already accepted, so isResuming stops goBack from
            // returning to FRONT_SCAN unless upload screens are allowed.
            SessionCurrentStep.OCR_BACK -> {
                // Resume: verify back of existing document
                isResuming = true
                populateFromSessionState()

                if (allowedMethods.contains(ImageCaptureMethod.UPLOAD)) {
                    _currentScreen.value = DocumentScreen.UPLOAD_BACK
                } else {
                    _currentScreen.value = DocumentScreen.BACK_SCAN
                }
            }
            else -> {
                // Invalid state, start fresh
                _currentScreen.value = DocumentScreen.SELECT
            }
        }
    }

    /**
     * Check if document selection should be auto-skipped.
     * Returns a pair of (DocumentType, CountryCode) if auto-skip conditions are met, null otherwise.
     */
    private fun checkAutoSkipConditions(): Pair<DocumentType, String>? {
        // Returns null when session data or documentsAllowed is missing.
        val data = sessionStepData ?: return null
        val allowedDocuments = data.documentsAllowed ?: return null

        // Use the shared model method
        val soleCountry = IdMethodsModel.soleDocumentOnlyCountry(
            allowedDocuments.allowedCountryCodes(),
            data.idVerificationMethods
        ) ?: return null
        // Only documents enabled for the single country count. For example, passport plus ID card
        // (size 2) means the user still has to choose.
        val enabledDocs = allowedDocuments.enabledDocuments(soleCountry)

        if (enabledDocs.size != 1) return null
        val soleDocument = enabledDocs.first()
        return Pair(soleDocument, soleCountry)
    }

    /**
     * Populate initial values from session state (e.g., when resuming OCR_BACK)
     */
    private fun populateFromSessionState() {
        // This never clears values. Missing fields leave the earlier selection and
        // requiresBackScan as they were.
        sessionStepData?.let { data ->
            data.documentType?.let { documentType ->
                _selectedDocumentType.value = documentType
                _requiresBackScan.value = documentType.requiresBackScan
            }
            // countryExpected takes precedence over country. If both are null, the current country
            // code is kept.
            val country = data.countryExpected ?: data.country
            if (country != null) {
                _selectedCountryCode.value = country
            }
        }
    }

    fun navigate(to: DocumentScreen) {
        if (SdkLogger.isEnabled) {
            Log.d("DiditSDK", "[DocumentCoordinator] Navigating to: $to")
        }
        _currentScreen.value = to
    }

    /**
     * Update the selected document and country.
     */
    fun updateSelection(type: DocumentType, countryCode: String?) {
        _selectedDocumentType.value = type
        _selectedCountryCode.value = countryCode
        // A null countryCode is passed on to the SDK-wide selection as well.
        DiditSdk.setSelectedDocumentCountry(countryCode)
        _requiresBackScan.value = type.requiresBackScan
    }

    /**
     * Called when document is selected from Document Selection screen.
     */
    fun didSelectDocument(type: DocumentType, countryCode: String?) {
        updateSelection(type, countryCode)

        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[DocumentCoordinator] Document selected: ${type.code}, country: $countryCode, requiresBackScan: ${type.requiresBackScan}")
        }

        // Navigate to capture screen based on allowed methods
        val allowedMethods = sessionStepData?.imageCaptureMethodsAllowed
            ?: listOf(ImageCaptureMethod.CAMERA_SCAN)

        // Without session data this defaults to CAMERA_SCAN, so FRONT_SCAN is chosen.
        if (allowedMethods.contains(ImageCaptureMethod.UPLOAD)) {
            navigate(DocumentScreen.UPLOAD_FRONT)
        } else {
            navigate(DocumentScreen.FRONT_SCAN)
        }
    }

    /**
     * Called when front document capture is complete
     */
    fun didCaptureFront() {
        // Clear captured document for next scan
        _capturedDocument.value = null
        // The captured document is cleared first so the back scan starts without the front capture
        // pending.
        navigate(DocumentScreen.BACK_SCAN)
    }

    /**
     * Called when document is captured and needs quality review.
     * Navigates to the quality check screen instead of starting analysis immediately.
     */
    fun didCaptureForReview(captured: CapturedDocument) {
        // Store the captured document for review/analysis
        _capturedDocument.value = captured

        // Navigate to quality check screen based on current scan screen
        when (_currentScreen.value) {
            // The captured document is stored even when the screen is not a scan screen; in that
            // case only navigation is skipped.
            DocumentScreen.FRONT_SCAN -> navigate(DocumentScreen.FRONT_QUALITY_CHECK)
            DocumentScreen.BACK_SCAN -> navigate(DocumentScreen.BACK_QUALITY_CHECK)
            else -> {
                // Not on a scan screen: nothing to do
            }
        }
    }

    /**
     * Called when document capture is complete (after quality check confirmation).
     * Does nothing.
     */
    fun didCaptureBack() {
    }

    /**
     * Retry capturing - clears the captured document and returns to scan screen.
     */
    fun retryCapture() {
        // Clear captured document
        _capturedDocument.value = null

        // Reset upload manager for fresh start
        uploadManager.reset()

        // Navigate back to the appropriate scan screen
        val (screen, fromStep) = when (_currentScreen.value) {
            // Clearing and the upload reset happen before this check, so they run even when the
            // early return below skips the event and navigation.
            DocumentScreen.FRONT_QUALITY_CHECK -> DocumentScreen.FRONT_SCAN to SessionEventStep.DOCUMENT_CAPTURE_FRONT
            DocumentScreen.BACK_QUALITY_CHECK -> DocumentScreen.BACK_SCAN to SessionEventStep.DOCUMENT_CAPTURE_BACK
            else -> return
        }

        // Track retry action
        EventService.sendEvent(
            eventType = SessionEventType.BUTTON_CLICKED,
            component = SessionEventComponent.BACK_BUTTON,
            step = SessionEventStep.DOCUMENT_QUALITY_CHECK,
            details = mapOf(
                "from_step" to SessionEventStep.DOCUMENT_QUALITY_CHECK.value,
                "to_step" to fromStep.value,
            ),
        )

        // The event is sent before navigating. It records a move from the quality check back to
        // the matching capture step.
        navigate(screen)
    }

    /**
     * Called when image is selected from gallery upload
     */
    fun didSelectImage(imageData: ByteArray, side: DocumentSide) {
        // Each side keeps only the latest selected image; an earlier one for that side is
        // replaced.
        when (side) {
            DocumentSide.FRONT -> _frontImage.value = imageData
            DocumentSide.BACK -> _backImage.value = imageData
        }

        if (SdkLogger.isEnabled) {
            Log.d("DiditSDK", "[DocumentCoordinator] Image selected for $side side, size: ${imageData.size} bytes")
        }
    }

    /**
     * Store front camera image captured during document flow
     */
    fun setFrontCameraImage(imageData: ByteArray) {
        _frontCameraImage.value = imageData
    }

    /**
     * Check if the user can go back from the current screen.
     * Returns true if goBack() would navigate somewhere, false if at the first reachable screen.
     */
    val canGoBack: Boolean
        get() {
            // Must match goBack. Returning true where goBack does nothing would leave a back
            // control that has no effect.
            val allowedMethods = sessionStepData?.imageCaptureMethodsAllowed
                ?: listOf(ImageCaptureMethod.CAMERA_SCAN)

            return when (_currentScreen.value) {
                DocumentScreen.SELECT -> false
                DocumentScreen.FRONT_SCAN -> true
                // False only when resuming without UPLOAD, because goBack then has no target from
                // this screen.
                DocumentScreen.BACK_SCAN -> allowedMethods.contains(ImageCaptureMethod.UPLOAD) || !isResuming
                DocumentScreen.UPLOAD_BACK -> allowedMethods.contains(ImageCaptureMethod.UPLOAD) || !isResuming
                // Back from a quality check is handled by retryCapture, so it is always possible.
                DocumentScreen.FRONT_QUALITY_CHECK,
                DocumentScreen.BACK_QUALITY_CHECK -> true
                else -> true
            }
        }

    /**
     * Go back to previous screen, respecting image_capture_methods_allowed.
     * Navigation flow:
     * - From BACK_SCAN: go to UPLOAD_BACK (if allowed) or FRONT_SCAN (if not resuming)
     * - From UPLOAD_BACK: go to UPLOAD_FRONT (if allowed) or FRONT_SCAN (if not resuming)
     * - From FRONT_SCAN: go to UPLOAD_FRONT (if allowed) or SELECT
     * - From UPLOAD_FRONT: go to SELECT
     * - From QUALITY_CHECK screens: retry the capture
     */
    fun goBack() {
        val allowedMethods = sessionStepData?.imageCaptureMethodsAllowed
            ?: listOf(ImageCaptureMethod.CAMERA_SCAN)

        // SELECT, and any screen not listed, does nothing here.
        when (_currentScreen.value) {
            DocumentScreen.FRONT_SCAN -> {
                if (allowedMethods.contains(ImageCaptureMethod.UPLOAD)) {
                    navigate(DocumentScreen.UPLOAD_FRONT)
                } else {
                    navigate(DocumentScreen.SELECT)
                }
            }
            DocumentScreen.BACK_SCAN -> {
                if (allowedMethods.contains(ImageCaptureMethod.UPLOAD)) {
                    // UPLOAD_BACK is preferred over FRONT_SCAN, so a resumed session can still go
                    // back when upload is allowed.
                    navigate(DocumentScreen.UPLOAD_BACK)
                } else if (!isResuming) {
                    // Only allow going back to FRONT_SCAN if not resuming
                    navigate(DocumentScreen.FRONT_SCAN)
                }
            }
            DocumentScreen.FRONT_QUALITY_CHECK,
            DocumentScreen.BACK_QUALITY_CHECK -> {
                retryCapture()
            }
            DocumentScreen.UPLOAD_FRONT -> {
                navigate(DocumentScreen.SELECT)
            }
            DocumentScreen.UPLOAD_BACK -> {
                // From UPLOAD_BACK with UPLOAD allowed, back goes to UPLOAD_FRONT even when
                // resuming.
                if (allowedMethods.contains(ImageCaptureMethod.UPLOAD)) {
                    navigate(DocumentScreen.UPLOAD_FRONT)
                } else if (!isResuming) {
                    // Only allow going back to FRONT_SCAN if not resuming
                    navigate(DocumentScreen.FRONT_SCAN)
                }
                // When isResuming with no UPLOAD, don't do anything (cannot go back)
            }
            else -> {}
        }
    }

    /**
     * Scan instead - navigate from Upload screens to Scan screens.
     */
    fun scanInstead() {
        when (_currentScreen.value) {
            DocumentScreen.UPLOAD_FRONT -> navigate(DocumentScreen.FRONT_SCAN)
            DocumentScreen.UPLOAD_BACK -> navigate(DocumentScreen.BACK_SCAN)
            else -> {}
        }
    }

    /**
     * Upload instead - navigate from Scan screens to Upload screens.
     * Only allowed if UPLOAD is in allowed methods.
     */
    fun uploadInstead() {
        // Unlike other methods, there is no CAMERA_SCAN default here. Missing session data means
        // upload stays unavailable.
        val allowedMethods = sessionStepData?.imageCaptureMethodsAllowed ?: return
        if (!allowedMethods.contains(ImageCaptureMethod.UPLOAD)) return

        when (_currentScreen.value) {
            DocumentScreen.FRONT_SCAN -> navigate(DocumentScreen.UPLOAD_FRONT)
            DocumentScreen.BACK_SCAN -> navigate(DocumentScreen.UPLOAD_BACK)
            else -> {}
        }
    }

    /**
     * Set the completion callback (legacy)
     */
    fun setOnComplete(callback: (SessionCurrentStep) -> Unit) {
        onComplete = callback
    }

    /**
     * Set the response callback (provides full NextStepResponse)
     */
    fun setOnResponse(callback: (NextStepResponse) -> Unit) {
        onResponse = callback
    }

    /**
     * Clear all selected images and the captured document.
     */
    fun clearSelectedImages() {
        _frontImage.value = null
        _backImage.value = null
        _frontCameraImage.value = null
        _capturedDocument.value = null
    }

    /**
     * Called when the document step completes.
     * Navigates to the next step based on the API response.
     */
    fun complete(nextStep: SessionCurrentStep) {
        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[DocumentCoordinator] Document step complete, next step: $nextStep")
        }

        // Clear captured document after complete
        _capturedDocument.value = null
        // Only the legacy callback is used here; onResponse is never called from this overload.
        onComplete?.invoke(nextStep)
    }

    /**
     * Complete document flow and navigate to next step (with full response)
     * If response callback is set, it takes precedence over legacy callback
     */
    fun complete(response: NextStepResponse) {
        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[DocumentCoordinator] Document step complete, next step: ${response.nextStepEnum}")
        }

        // Clear captured document after complete
        _capturedDocument.value = null

        // Use response callback if available
        if (onResponse != null) {
            // Only one callback fires. When onResponse is set, onComplete is skipped even if it is
            // also set.
            onResponse?.invoke(response)
        } else {
            // Fallback to legacy callback
            onComplete?.invoke(response.nextStepEnum)
        }
    }

    /**
     * Reset the coordinator state
     */
    fun reset() {
        // Callbacks are kept; only flow state and captured data are reset.
        _currentScreen.value = DocumentScreen.SELECT
        _selectedDocumentType.value = null
        _selectedCountryCode.value = null
        _requiresBackScan.value = true
        clearSelectedImages()
        apiStep = SessionCurrentStep.OCR
        isResuming = false
        // Until start() runs again, capture methods default to CAMERA_SCAN and auto-skip is off.
        sessionStepData = null
        // This creates the upload manager if it was never used, so reset() needs the SDK to be
        // initialized.
        uploadManager.reset()
    }

    override fun onCleared() {
        super.onCleared()
        if (SdkLogger.isEnabled) {
            Log.d("DiditSDK", "[DocumentCoordinator] ViewModel cleared")
        }
    }
}
