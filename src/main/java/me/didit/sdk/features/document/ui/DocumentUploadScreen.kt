/*
 * Lets a user pick a photo, an image file or a PDF for one side of an identity document, checks it
 * on the device, and passes the chosen bytes to a DocumentUploadManager for upload. Picker results
 * flow through two activity-result launchers into local Compose state: a bitmap preview, the byte
 * payload, a MIME type and a file category. The Confirm button hands that state to
 * uploadManager.confirm. The manager's uploadStatus, needsPassword and isIncorrectPassword flows
 * drive what the screen shows: effects forward terminal statuses to the caller's callbacks and
 * reopen the PDF password dialog when the server asks for a password. An encrypted PDF found on
 * the device is held aside until a password is typed, then selected together with that password.
 */
package me.didit.sdk.features.document.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import kotlinx.coroutines.launch
import me.didit.sdk.R
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.document.camera.ImageProcessor
import me.didit.sdk.features.document.components.DocumentUploadCard
import me.didit.sdk.features.document.components.FileTypeCategory
import me.didit.sdk.features.document.components.SelectedCountryBadge
import me.didit.sdk.features.document.components.SelectedDocumentBadge
import me.didit.sdk.features.document.components.UploadInlineStatusView
import me.didit.sdk.features.document.upload.DocumentUploadManager
import me.didit.sdk.features.document.upload.UploadStatusState
import me.didit.sdk.features.sandbox.SandboxSampleDocument
import me.didit.sdk.features.sandbox.SandboxSampleLoader
import me.didit.sdk.features.sandbox.ui.SandboxDocumentSampleStrip
import me.didit.sdk.models.Country
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.components.ButtonSeparator
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.components.SdkAlertDialog
import me.didit.sdk.ui.components.SecondaryButton
import me.didit.sdk.ui.theme.DiditColors
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Screen for selecting and uploading identity documents.
 *
 * @param side           Side being uploaded; provides the titles and labels.
 * @param country        Optional Country, shown as a badge if provided.
 * @param type           Optional DocumentType, shown as a badge if provided.
 * @param uploadManager  Manager for API orchestration (tracks upload status).
 * @param currentStep    Current phase number for the progress header.
 * @param totalSteps     Total phases in the feature.
 * @param canGoBack      Whether the header shows a back arrow.
 * @param includesCameraScan Whether to show the "Scan Instead" CTA.
 * @param onClose        Called when the user taps the close (X) button in the header.
 * @param onBack         Called when the user taps the back arrow in the header.
 * @param onScanInstead  Called when the user taps "Scan Instead" via primary CTA.
 * @param onUploadComplete Called after a successful upload with the API response.
 * @param onAdvanced     Called when the upload advances the session to another step.
 * @param onNeedBack     Called when the back side of the document is still needed.
 */
@Composable
internal fun DocumentUploadScreen(
    side: DocumentUploadSide,
    country: Country?,
    type: DocumentType?,
    uploadManager: DocumentUploadManager,
    currentStep: Int,
    totalSteps: Int,
    canGoBack: Boolean,
    includesCameraScan: Boolean,
    onClose: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    onSampleDocumentSelected: ((DocumentType, String) -> Unit)? = null,
    onBack: () -> Unit,
    onScanInstead: () -> Unit,
    onUploadComplete: (NextStepResponse) -> Unit,
    onAdvanced: (SessionCurrentStep) -> Unit,
    onNeedBack: () -> Unit,
) {
    // The context is used inside the launcher callbacks to read content URIs and to load error
    // strings.
    val context = LocalContext.current
    // This scope is tied to the composable, so uploads launched from it are cancelled if the
    // screen leaves composition.
    val scope = rememberCoroutineScope()

    // Each new status recomposes the card, the inline status view and the bottom bar, and restarts
    // the status effect below.
    val uploadStatus by uploadManager.uploadStatus.collectAsState()

    // Selected file state
    var selectedImage by remember { mutableStateOf<Bitmap?>(null) }
    // These are the bytes Confirm sends. For photos and decodable non-TIFF images they are a
    // re-encoded JPEG; for PDFs and TIFFs they are the file exactly as read.
    var selectedImageData by remember { mutableStateOf<ByteArray?>(null) }
    // The MIME type sent with selectedImageData. It is image/jpeg whenever the bytes were
    // re-encoded, whatever the source format was.
    var selectedMimeType by remember { mutableStateOf<String?>(null) }
    // Sets the card's preview style. Through shouldShowIcon it also counts as a selection when
    // there is no bitmap, as for a PDF.
    var selectedFileType by remember { mutableStateOf<FileTypeCategory?>(null) }
    // The validation error dialog is shown while this is true. showError sets it together with
    // validationErrorMessage.
    var showValidationError by remember { mutableStateOf(false) }
    // True while the choice between the photo library and the file browser is open.
    var showPickerDialog by remember { mutableStateOf(false) }
    var validationErrorMessage by remember { mutableStateOf("") }

    // PDF password state
    var showPdfPasswordModal by remember { mutableStateOf(false) }
    // Holds the bytes of a PDF found to be encrypted on the device until the user enters a
    // password. They are not a selection before then.
    var pendingPdfData by remember { mutableStateOf<ByteArray?>(null) }
    // The password Confirm sends with the PDF. Remove, Cancel, Try again and closing the password
    // dialog all clear it.
    var pendingPdfPassword by remember { mutableStateOf<String?>(null) }
    // Records why the password dialog is open. True means the server asked for a password for an
    // upload already sent; false means the device found the PDF encrypted before upload. The
    // Unlock handler branches on it.
    var isApiPasswordError by remember { mutableStateOf(false) }
    // The typed password. The Unlock button stays disabled while it is empty.
    var passwordFieldValue by remember { mutableStateOf("") }

    // Collect upload manager password signals
    val needsPassword by uploadManager.needsPassword.collectAsState()
    // This is shown as an error only when the dialog was opened by a server request; see showError
    // in the password modal.
    val isIncorrectPassword by uploadManager.isIncorrectPassword.collectAsState()

    // ── Launchers ──────────────────────────────────────────────────────────

    val photoPickerLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            if (uri != null) {
                // Any exception while reading or decoding lands in the catch below and shows the
                // generic image-processing error.
                try {
                    // If openInputStream returns null, the block is skipped and the earlier
                    // selection is kept.
                    context.contentResolver.openInputStream(uri)?.use { stream ->
                        val bitmap = BitmapFactory.decodeStream(stream)?.let { ImageProcessor.upright(it, context.contentResolver.openInputStream(uri)) }
                        // decodeStream returns null for content it cannot decode. In that case no
                        // dialog appears and the earlier selection is untouched.
                        if (bitmap != null) {
                            // validateImage shows its own error dialog on failure, so a false
                            // result simply leaves the earlier selection in place.
                            if (validateImage(context, { validationErrorMessage = it }, { showValidationError = it }, bitmap)) {
                                // Resetting the manager before storing the new selection clears
                                // any status left over from a previous attempt.
                                uploadManager.reset()
                                selectedImage = bitmap
                                // The upload bytes are a fresh JPEG from compressForFileUpload,
                                // not the picked file, so the MIME type below is fixed to
                                // image/jpeg whatever format was chosen.
                                val imageData = ImageProcessor.compressForFileUpload(bitmap)
                                if (imageData != null) {
                                    selectedImageData = imageData
                                    selectedMimeType = "image/jpeg"
                                    selectedFileType = FileTypeCategory.IMAGE
                                } else {
                                    // This branch is reached only when compression returns null
                                    // after validation passed. The selection is cleared, so no
                                    // earlier file's bytes stay behind the new preview.
                                    selectedImage = null; selectedImageData = null; selectedMimeType = null; selectedFileType = null
                                    showError(
                                        { validationErrorMessage = it },
                                        { showValidationError = it },
                                        context.getString(R.string.upload_error_processing_image),
                                    )
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Logging happens only when the SDK logger is enabled, and only the exception
                    // message is written.
                    if (SdkLogger.isEnabled) Log.e("DiditSDK", "[DocumentUploadScreen] Photo picker error: ${e.message}")
                    showError(
                        { validationErrorMessage = it },
                        { showValidationError = it },
                        context.getString(R.string.upload_error_processing_image),
                    )
                }
            }
        }

    // OpenDocument opens the system file browser; the launch call below limits it to PDFs and
    // images.
    val documentPickerLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri != null) {
                try {
                    // The MIME type comes from the content provider, not from the bytes, and it
                    // picks the branch below. A null or unlisted type matches no branch, and the
                    // pick is ignored.
                    val mimeType = context.contentResolver.getType(uri)
                    context.contentResolver.openInputStream(uri)?.use { stream ->
                        val data = stream.readBytes()
                        // Order matters here. The undecodable-TIFF branch must come before the
                        // generic image branch, because image/tiff also starts with image/ and
                        // would otherwise decode to null and be dropped.
                        when {
                            // PDF
                            mimeType == "application/pdf" -> {
                                // A PDF gets only a size check; apart from the encryption probe,
                                // its contents are not parsed.
                                if (validateFileData(context, { validationErrorMessage = it }, { showValidationError = it }, data)) {
                                    uploadManager.reset()
                                    // The encryption probe reopens the URI instead of using the
                                    // bytes already read.
                                    val isEncrypted = isPdfEncrypted(context, uri)
                                    // An encrypted PDF is not selected yet. Its bytes wait in
                                    // pendingPdfData, and the password dialog opens in local mode,
                                    // so the Unlock handler makes the selection.
                                    if (isEncrypted) {
                                        pendingPdfData = data
                                        isApiPasswordError = false
                                        passwordFieldValue = ""
                                        showPdfPasswordModal = true
                                    } else {
                                        // A PDF has no bitmap preview, so the card relies on
                                        // selectedFileType to show it.
                                        selectedImage = null
                                        selectedImageData = data
                                        selectedMimeType = mimeType
                                        selectedFileType = FileTypeCategory.PDF
                                    }
                                }
                            }
                            // TIFF the platform decoder cannot read: raw bytes, size-checked only
                            mimeType == "image/tiff" && BitmapFactory.decodeByteArray(data, 0, data.size) == null -> {
                                // No bitmap exists for these files, so the dimension check cannot
                                // run and only the size is validated.
                                if (validateFileData(context, { validationErrorMessage = it }, { showValidationError = it }, data)) {
                                    uploadManager.reset()
                                    selectedImage = null
                                    selectedImageData = data
                                    selectedMimeType = mimeType
                                    selectedFileType = FileTypeCategory.TIFF
                                }
                            }
                            // TIFF or other image
                            mimeType?.startsWith("image/") == true -> {
                                val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size)?.let { ImageProcessor.upright(it, data.inputStream()) }
                                // A decodable image is checked for dimensions and for re-encoded
                                // size. A decodable TIFF also gets a size check on its raw bytes,
                                // because those raw bytes are what is uploaded.
                                if (bitmap != null &&
                                    validateImage(context, { validationErrorMessage = it }, { showValidationError = it }, bitmap) &&
                                    (mimeType != "image/tiff" || validateFileData(context, { validationErrorMessage = it }, { showValidationError = it }, data))
                                ) {
                                    uploadManager.reset()
                                    selectedImage = bitmap
                                    // A decodable TIFF keeps both a preview bitmap and its
                                    // original bytes.
                                    if (mimeType == "image/tiff") {
                                        // Pass raw TIFF bytes.
                                        selectedImageData = data
                                        selectedMimeType = mimeType
                                        selectedFileType = FileTypeCategory.TIFF
                                    } else {
                                        // Other images are re-encoded as JPEG.
                                        val imageData = ImageProcessor.compressForFileUpload(bitmap)
                                        if (imageData != null) {
                                            selectedImageData = imageData
                                            selectedMimeType = "image/jpeg"
                                            selectedFileType = FileTypeCategory.IMAGE
                                        } else {
                                            // The selection is cleared as in the photo picker path
                                            // when compression yields no data after validation
                                            // passed.
                                            selectedImage = null; selectedImageData = null; selectedMimeType = null; selectedFileType = null
                                            showError(
                                                { validationErrorMessage = it },
                                                { showValidationError = it },
                                                context.getString(R.string.upload_error_processing_image),
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    if (SdkLogger.isEnabled) Log.e("DiditSDK", "[DocumentUploadScreen] Document picker error: ${e.message}")
                    showError(
                        { validationErrorMessage = it },
                        { showValidationError = it },
                        context.getString(R.string.upload_error_processing_image),
                    )
                }
            }
        }

    // ── Selection check ────────────────────────────────────────────────────
    val hasSelection = selectedImage != null || (selectedFileType?.shouldShowIcon == true)

    // ── Sample document upload handler ─────────────────────────────────────
    val handleSampleSelected: (SandboxSampleDocument) -> Unit = { sample ->
        val sampleResId = if (side == DocumentUploadSide.BACK && sample.backRes != null) {
            // The back image is used only for the back side, and only when the sample has one.
            // Otherwise the front image is sent, even for the back side.
            sample.backRes!!
        } else {
            sample.frontRes
        }
        val imageData = SandboxSampleLoader.loadJpegBytes(context, sampleResId)
        if (imageData != null) {
            // The caller learns the sample's document type and country before the upload starts.
            // If the JPEG bytes cannot be loaded, nothing happens, not even this notice.
            onSampleDocumentSelected?.invoke(sample.documentType, sample.country)
            // Any local selection stays in state. The sample upload goes through the manager
            // directly and does not use selectedImageData.
            uploadManager.reset()
            scope.launch {
                // The last argument tells the manager whether this sample is for the back side.
                uploadManager.uploadSample(imageData, sample, side == DocumentUploadSide.BACK)
            }
        }
    }

    // ── React to upload status changes ─────────────────────────────────────
    LaunchedEffect(uploadStatus) {
        // Each terminal status resets the manager before its callback runs. Loading, error and
        // other states are left for the UI below to render.
        when (val status = uploadStatus) {
            is UploadStatusState.Success -> {
                uploadManager.reset()
                onUploadComplete(status.response)
            }
            is UploadStatusState.NeedBack -> {
                uploadManager.reset()
                onNeedBack()
            }
            is UploadStatusState.Advanced -> {
                uploadManager.reset()
                onAdvanced(status.nextStep)
            }
            else -> Unit
        }
    }

    // ── React to password requirements ─────────────────────────────────────
    LaunchedEffect(needsPassword) {
        // The effect is keyed on the flag, so it runs on every change, but only a change to true
        // does anything.
        if (needsPassword) {
            // Marking the dialog as server-requested sends Unlock to retryWithPassword instead of
            // making a local selection.
            isApiPasswordError = true
            passwordFieldValue = ""
            showPdfPasswordModal = true
            // The manager's password signal is handed back through resetPasswordState once the
            // dialog is set to show. From then on, the dialog's visibility is local state.
            uploadManager.resetPasswordState()
        }
    }

    // ── UI ─────────────────────────────────────────────────────────────────

    ScreenContainer(modifier = modifier) {
        // The canGoBack flag takes effect only here, by leaving out onBack from the header.
        FeatureStepsHeader(
            currentStep = currentStep,
            totalSteps = totalSteps,
            onBack = if (canGoBack) onBack else null,
            onClose = onClose,
        )

        // weight(1f) gives this scrolling area the height left after the header and the bottom
        // action bar, which stays below it.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(DiditDimensions.spacingLG),
        ) {
            // Title
            Text(
                text = stringResource(side.titleResId),
                style = DiditTypography.title,
                color = ThemeManager.primary,
            )
            Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))

            // Subtitle
            Text(
                text = stringResource(R.string.document_choose_from_device),
                style = DiditTypography.body,
                color = ThemeManager.secondary,
            )
            Spacer(modifier = Modifier.height(DiditDimensions.spacingXL))

            // Badges row — only shown when country or type is provided.
            if (country != null || type != null) {
                // IntrinsicSize.Max makes the row as tall as its tallest badge. Each badge present
                // takes an equal share of the width, so a single badge fills the row.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(IntrinsicSize.Max),
                    horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
                    verticalAlignment = Alignment.Top,
                ) {
                    country?.let {
                        SelectedCountryBadge(
                            country = it,
                            modifier = Modifier.weight(1f),
                        )
                    }
                    type?.let {
                        // The country code, when there is one, is passed along with the document
                        // type.
                        SelectedDocumentBadge(
                            documentType = it,
                            countryCode = country?.code,
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
                Spacer(modifier = Modifier.height(DiditDimensions.spacingXL))
            }

            // Upload card
            DocumentUploadCard(
                titleText = stringResource(side.titleResId),
                subtitleText = stringResource(R.string.document_choose_from_device),
                allowedTypesText = stringResource(R.string.document_allowed_types),
                selectedImage = selectedImage,
                selectedFileType = selectedFileType,
                isUploading = uploadStatus.isLoading,
                onTap = { showPickerDialog = true },
                onRemove = {
                    selectedImage = null
                    selectedImageData = null
                    selectedMimeType = null
                    selectedFileType = null
                    pendingPdfPassword = null
                    uploadManager.reset()
                },
            )

            Spacer(modifier = Modifier.height(DiditDimensions.spacingLG))

            // Sandbox sample strip
            SandboxDocumentSampleStrip(
                selectedCountryCode = country?.code,
                selectedDocumentType = type,
                isBackSide = side == DocumentUploadSide.BACK,
                enabled = !uploadStatus.isLoading,
                onSampleSelected = handleSampleSelected,
            )

            Spacer(modifier = Modifier.height(DiditDimensions.spacingLG))

            // Inline status indicator
            UploadInlineStatusView(
                uploadStatus = uploadStatus,
                processingText = stringResource(R.string.upload_processing),
            )
        }

        // Bottom action bar
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(DiditDimensions.spacingLG),
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            ButtonSeparator()

            // Branch order sets priority. Loading hides all buttons; an error offers only Try
            // again; a selection offers Cancel and Confirm. Only with nothing selected does the
            // camera option appear, and if includesCameraScan is false then, no button is shown.
            when {
                uploadStatus.isLoading -> {
                    // No button during loading — status is shown inline above
                }

                uploadStatus.isError -> {
                    // Try again discards the selection and the PDF password as well as the manager
                    // state, so the user starts again by picking a file.
                    PrimaryButton(
                        text = stringResource(R.string.common_try_again),
                        onClick = {
                            selectedImage = null
                            selectedImageData = null
                            selectedMimeType = null
                            selectedFileType = null
                            pendingPdfPassword = null
                            uploadManager.reset()
                        },
                    )
                }

                hasSelection -> {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
                        verticalAlignment = Alignment.Top,
                    ) {
                        SecondaryButton(
                            text = stringResource(R.string.common_cancel),
                            onClick = {
                                selectedImage = null
                                selectedImageData = null
                                selectedMimeType = null
                                selectedFileType = null
                                pendingPdfPassword = null
                                uploadManager.reset()
                            },
                            modifier = Modifier.weight(1f),
                        )
                        PrimaryButton(
                            text = stringResource(R.string.document_confirm),
                            onClick = {
                                scope.launch {
                                    // The manager gets the current bytes and MIME type, the last
                                    // password stored by the unlock dialog, and the type and
                                    // country, either of which may be null.
                                    uploadManager.confirm(
                                        documentType = type,
                                        country = country,
                                        side = side,
                                        imageData = selectedImageData,
                                        mimeType = selectedMimeType,
                                        pdfPassword = pendingPdfPassword,
                                    )
                                }
                            },
                            modifier = Modifier.weight(1f),
                        )
                    }
                }

                includesCameraScan -> {
                    // This is reached only with no loading, no error and no selection.
                    PrimaryButton(
                        text = stringResource(side.takePhotoResId),
                        onClick = onScanInstead,
                    )
                }
            }

            PoweredByView()
        }
    }

    // ── Picker dialog ──────────────────────────────────────────────────────
    if (showPickerDialog) {
        // The confirm slot opens the photo picker and the dismiss slot opens the file browser.
        // Both close this dialog before launching.
        SdkAlertDialog(
            onDismissRequest = { showPickerDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showPickerDialog = false
                    photoPickerLauncher.launch("image/*")
                }) {
                    Text(stringResource(R.string.document_photo_library))
                }
            },
            dismissButton = {
                TextButton(onClick = {
                    showPickerDialog = false
                    documentPickerLauncher.launch(arrayOf("application/pdf", "image/*"))
                }) {
                    Text(stringResource(R.string.document_browse_files))
                }
            },
            title = { Text(stringResource(R.string.document_choose_from_device)) },
        )
    }

    // ── Validation error dialog ────────────────────────────────────────────
    if (showValidationError) {
        // One dialog serves every validation and processing error. Its text is whatever showError
        // last stored.
        SdkAlertDialog(
            onDismissRequest = { showValidationError = false },
            confirmButton = {
                TextButton(onClick = { showValidationError = false }) {
                    Text(stringResource(R.string.common_ok))
                }
            },
            title = { Text(stringResource(R.string.error_title)) },
            text = { Text(validationErrorMessage) },
        )
    }

    // ── PDF Password modal ─────────────────────────────────────────────────
    if (showPdfPasswordModal) {
        // The incorrect-password wording shows only when the server opened the dialog and the
        // manager reports a wrong password. A dialog opened for a PDF found encrypted on the
        // device always shows the normal prompt.
        val showError = isApiPasswordError && isIncorrectPassword
        // Tapping outside clears the same state as Cancel. For a PDF found encrypted on the
        // device, the held bytes are dropped, so nothing is selected.
        SdkAlertDialog(
            onDismissRequest = {
                showPdfPasswordModal = false
                pendingPdfData = null
                pendingPdfPassword = null
                isApiPasswordError = false
                passwordFieldValue = ""
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            // Both values are read before any state changes, because this same
                            // block hides the dialog and resets isApiPasswordError.
                            val password = passwordFieldValue
                            val wasApiPasswordError = isApiPasswordError
                            showPdfPasswordModal = false
                            if (wasApiPasswordError) {
                                // The server asked for the password of an already submitted PDF.
                                uploadManager.retryWithPassword(password)
                            } else {
                                // For a PDF found encrypted on the device, the held bytes become
                                // the selection and the password is stored for Confirm. Nothing is
                                // uploaded until the user taps Confirm.
                                val data = pendingPdfData
                                selectedImage = null
                                selectedImageData = data
                                selectedMimeType = "application/pdf"
                                selectedFileType = FileTypeCategory.PDF
                                pendingPdfPassword = password
                            }
                            // This is reset in both branches, so the next opening starts in local
                            // mode unless the server asks again.
                            isApiPasswordError = false
                        }
                    },
                    enabled = passwordFieldValue.isNotEmpty(),
                ) {
                    Text(stringResource(R.string.pdf_unlock))
                }
            },
            dismissButton = {
                TextButton(onClick = {
                    showPdfPasswordModal = false
                    pendingPdfData = null
                    pendingPdfPassword = null
                    isApiPasswordError = false
                    passwordFieldValue = ""
                }) {
                    Text(stringResource(R.string.common_cancel))
                }
            },
            title = { Text(stringResource(R.string.pdf_password_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM)) {
                    Text(
                        text = stringResource(
                            if (showError) R.string.pdf_password_incorrect
                            else R.string.pdf_password_subtitle,
                        ),
                        style = DiditTypography.body,
                        color = if (showError) DiditColors.error else ThemeManager.secondary,
                    )
                    // The input is masked. Each keystroke updates passwordFieldValue, which also
                    // enables the Unlock button.
                    OutlinedTextField(
                        value = passwordFieldValue,
                        onValueChange = { passwordFieldValue = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text(stringResource(R.string.pdf_password_placeholder)) },
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true,
                    )
                }
            },
        )
    }
}

// ── Private helpers ────────────────────────────────────────────────────────

private fun showError(
    setMessage: (String) -> Unit,
    setShow: (Boolean) -> Unit,
    message: String,
) {
    // Both setters write screen state, so the error dialog appears on the next recomposition with
    // this message.
    setMessage(message)
    setShow(true)
}

/**
 * Checks the minimum dimensions first, then the size. The first failure shows its own message and
 * returns false, so an image that is too small never reports a size error.
 */
private fun validateImage(
    context: android.content.Context,
    setMessage: (String) -> Unit,
    setShow: (Boolean) -> Unit,
    bitmap: Bitmap,
): Boolean {
    if (!ImageProcessor.isImageDimensionsValid(bitmap)) {
        showError(
            setMessage,
            setShow,
            context.getString(R.string.upload_error_image_too_small),
        )
        return false
    }
    // The size check measures a quality-100 JPEG of the bitmap. That is neither the original file
    // nor the bytes from compressForFileUpload that are actually uploaded.
    val imageData = ImageProcessor.compressToJpeg(bitmap, quality = 100)
    if (!ImageProcessor.isFileSizeValid(imageData)) {
        showError(
            setMessage,
            setShow,
            context.getString(R.string.upload_error_file_too_large),
        )
        return false
    }
    return true
}

/**
 * A size-only check, used where bytes are uploaded exactly as read, as for PDFs and TIFFs.
 */
private fun validateFileData(
    context: android.content.Context,
    setMessage: (String) -> Unit,
    setShow: (Boolean) -> Unit,
    data: ByteArray,
): Boolean {
    if (!ImageProcessor.isFileSizeValid(data)) {
        showError(
            setMessage,
            setShow,
            context.getString(R.string.upload_error_file_too_large),
        )
        return false
    }
    return true
}

// PdfRenderer throws SecurityException when the document is password protected.
private fun isPdfEncrypted(context: android.content.Context, uri: Uri): Boolean {
    return try {
        // If the provider gives no descriptor, the PDF is treated as unencrypted and goes straight
        // to selection.
        val pfd = context.contentResolver.openFileDescriptor(uri, "r") ?: return false
        // Building a PdfRenderer is only a probe: if it can be constructed, the PDF is readable
        // without a password. The renderer is closed at once, and the descriptor is closed by use.
        pfd.use { PdfRenderer(it).close() }
        false
    } catch (e: SecurityException) {
        // This is the only result that counts as encrypted.
        true
    } catch (e: Exception) {
        // Any other failure, such as an unreadable file, counts as not encrypted. The bytes are
        // then selected as an ordinary PDF.
        false
    }
}
