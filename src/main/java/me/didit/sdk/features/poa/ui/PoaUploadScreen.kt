/*
 * Runs the proof-of-address upload step: the user picks a photo, an image file or a PDF, the bytes
 * are checked and normalized on the device, and Confirm hands them to the coordinator's upload
 * manager. The current selection (preview bitmap, bytes, MIME type, file category, pending PDF
 * password) lives in remembered Compose state. Upload progress, password demands and completion
 * arrive from the upload manager's state flows. Two effects react to those flows: a finished
 * upload goes to the coordinator, and a password demand from the manager reopens the password
 * dialog in retry mode. Accepted selections reset the upload manager before their state is stored,
 * so an earlier attempt's status cannot drive the buttons or trigger completion.
 */
package me.didit.sdk.features.poa.ui

import android.content.Context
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
import me.didit.sdk.features.document.components.SelectedPoaDocumentBadge
import me.didit.sdk.features.document.components.UploadInlineStatusView
import me.didit.sdk.features.document.upload.UploadStatusState
import me.didit.sdk.features.poa.PoaCoordinator
import me.didit.sdk.features.poa.PoaUploadManager
import me.didit.sdk.features.sandbox.SandboxSampleLoader
import me.didit.sdk.features.sandbox.ui.SandboxSingleSampleStrip
import me.didit.sdk.models.Country
import me.didit.sdk.models.session.POADocumentType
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
 * The coordinator supplies the upload manager, the preselected country code and document type,
 * back navigation and the completion callback; currentStep and totalSteps only feed the header.
 */
@Composable
fun PoaUploadScreen(
    coordinator: PoaCoordinator,
    currentStep: Int,
    totalSteps: Int,
    onClose: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    val uploadManager = coordinator.uploadManager
    val uploadStatus by uploadManager.uploadStatus.collectAsState()

    val selectedDocumentType by coordinator.selectedDocumentType.collectAsState()
    val selectedCountryCode by coordinator.selectedCountryCode.collectAsState()
    // The country is rebuilt only when the code changes; a null code gives a null country, so its
    // badge is hidden.
    val country = remember(selectedCountryCode) { selectedCountryCode?.let { Country.from(it) } }

    // The message and the flag drive one shared error dialog, and every validation path sets both
    // before returning false.
    var validationErrorMessage by remember { mutableStateOf("") }
    var showValidationError by remember { mutableStateOf(false) }
    // These four values are set and cleared together; Confirm needs both the bytes and the MIME
    // type, while the bitmap only serves as the preview.
    var selectedImage by remember { mutableStateOf<Bitmap?>(null) }
    var selectedImageData by remember { mutableStateOf<ByteArray?>(null) }
    var selectedMimeType by remember { mutableStateOf<String?>(null) }
    var selectedFileType by remember { mutableStateOf<FileTypeCategory?>(null) }
    var showPickerDialog by remember { mutableStateOf(false) }
    // The password dialog has two modes. With isApiPasswordError false it unlocks a locally
    // detected encrypted PDF parked in pendingPdfData. With it true it answers a password demand
    // raised by the manager mid-upload.
    var showPdfPasswordModal by remember { mutableStateOf(false) }
    var pendingPdfData by remember { mutableStateOf<ByteArray?>(null) }
    var pendingPdfPassword by remember { mutableStateOf<String?>(null) }
    var isApiPasswordError by remember { mutableStateOf(false) }
    var passwordFieldValue by remember { mutableStateOf("") }

    // Both flows come from the manager: needsPassword opens retry mode, and isIncorrectPassword
    // only changes the dialog's wording.
    val needsPassword by uploadManager.needsPassword.collectAsState()
    val isIncorrectPassword by uploadManager.isIncorrectPassword.collectAsState()

    // Resets the selection, its pending password and the manager's status, but leaves
    // pendingPdfData and the dialog flags alone.
    fun clearSelection() {
        selectedImage = null
        selectedImageData = null
        selectedMimeType = null
        selectedFileType = null
        pendingPdfPassword = null
        uploadManager.reset()
    }

    // Checks run in order and stop at the first failure, so a too-small image never reaches the
    // size check. The size is measured on a quality-100 JPEG re-encoding of the bitmap with the
    // flag false, not on the bytes the user picked.
    fun validateImage(bitmap: Bitmap): Boolean {
        if (!ImageProcessor.isImageDimensionsValid(bitmap)) {
            validationErrorMessage = context.getString(R.string.upload_error_image_too_small)
            showValidationError = true
            return false
        }
        val compressed = ImageProcessor.compressToJpeg(bitmap, 100)
        val (fileSizeValid, formattedFileSize) = ImageProcessor.isPoaFileSizeValid(compressed, false)
        if (!fileSizeValid) {
            validationErrorMessage = context.getString(R.string.upload_error_file_too_large_with_size, formattedFileSize)
            showValidationError = true
            return false
        }
        return true
    }

    // Measures the raw bytes with the flag true; PDFs and TIFFs take this path because their bytes
    // are uploaded unchanged.
    fun validateFileData(data: ByteArray): Boolean {
        val (fileSizeValid, formattedFileSize) = ImageProcessor.isPoaFileSizeValid(data, true)
        if (!fileSizeValid) {
            validationErrorMessage = context.getString(R.string.upload_error_file_too_large_with_size, formattedFileSize)
            showValidationError = true
            return false
        }
        return true
    }

    // A PDF that PdfRenderer refuses with a SecurityException is treated as password protected
    fun isPdfEncrypted(uri: Uri): Boolean {
        // Opening a renderer and closing it at once is the whole probe. A null descriptor or any
        // exception other than SecurityException counts as not encrypted, so that PDF goes down
        // the plain path.
        return try {
            val pfd = context.contentResolver.openFileDescriptor(uri, "r") ?: return false
            pfd.use {
                PdfRenderer(it).close()
            }
            false
        } catch (e: SecurityException) {
            true
        } catch (e: Exception) {
            false
        }
    }

    val photoPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        try {
            // A URI that yields no stream ends quietly, with no dialog and no change to the
            // current selection.
            val inputStream = context.contentResolver.openInputStream(uri) ?: return@rememberLauncherForActivityResult
            inputStream.use { stream ->
                val bitmap = BitmapFactory.decodeStream(stream)?.let { ImageProcessor.upright(it, context.contentResolver.openInputStream(uri)) } ?: return@use
                // A failed check returns before any state changes, so an earlier valid selection
                // stays in place behind the error dialog.
                if (!validateImage(bitmap)) return@use

                // Resets before storing the preview, so a leftover error or success status no
                // longer decides the buttons.
                uploadManager.reset()
                selectedImage = bitmap

                val imageData = ImageProcessor.compressForFileUpload(bitmap)
                if (imageData != null) {
                    selectedImageData = imageData
                    selectedMimeType = "image/jpeg"
                    selectedFileType = FileTypeCategory.IMAGE
                } else {
                    // If compression fails, the preview just stored is cleared too, so no half
                    // selection is left.
                    clearSelection()
                    validationErrorMessage = context.getString(R.string.upload_error_processing_image)
                    showValidationError = true
                }
            }
        } catch (e: Exception) {
            // Every exception gets the same processing-image message; the log line is written only
            // when SdkLogger is enabled.
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[PoaUploadScreen] Photo picker error: ${e.message}")
            }
            validationErrorMessage = context.getString(R.string.upload_error_processing_image)
            showValidationError = true
        }
    }

    // The file browser is filtered to PDF, TIFF and any image, and the branch is chosen by the
    // resolver's MIME type. The whole file is read into memory before any size check. A null or
    // unmatched MIME type leaves the when without changing state or showing a message.
    val documentPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        try {
            val mimeType = context.contentResolver.getType(uri)
            val inputStream = context.contentResolver.openInputStream(uri) ?: return@rememberLauncherForActivityResult
            inputStream.use { stream ->
                val bytes = stream.readBytes()

                when {
                    // The size check comes first, then the URI is opened a second time to probe
                    // for encryption. An encrypted PDF is parked in pendingPdfData and the dialog
                    // opens in local mode; the selection is filled only after a password is
                    // entered. A plain PDF is selected at once with no preview bitmap.
                    mimeType == "application/pdf" -> {
                        if (!validateFileData(bytes)) return@use
                        uploadManager.reset()
                        if (isPdfEncrypted(uri)) {
                            pendingPdfData = bytes
                            isApiPasswordError = false
                            passwordFieldValue = ""
                            showPdfPasswordModal = true
                        } else {
                            selectedImage = null
                            selectedImageData = bytes
                            selectedMimeType = mimeType
                            selectedFileType = FileTypeCategory.PDF
                        }
                    }
                    mimeType == "image/tiff" -> {
                        // A TIFF the platform decoder cannot read is kept without a preview bitmap.
                        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                        // A decodable TIFF passes both checks: dimensions and JPEG-encoded size,
                        // then the raw size. An undecodable TIFF gets only the raw size check.
                        if (bitmap != null && !validateImage(bitmap)) return@use
                        if (!validateFileData(bytes)) return@use

                        uploadManager.reset()
                        selectedImage = bitmap
                        selectedImageData = bytes
                        selectedMimeType = mimeType
                        // The TIFF bytes are kept as picked and sent as image/tiff, unlike other
                        // images, which are re-encoded to JPEG.
                        selectedFileType = FileTypeCategory.TIFF
                    }
                    mimeType != null && mimeType.startsWith("image/") -> {
                        // The upright step reads orientation data from a new stream over the same
                        // bytes. An image the platform cannot decode is dropped without a message.
                        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let { ImageProcessor.upright(it, bytes.inputStream()) } ?: return@use
                        if (!validateImage(bitmap)) return@use

                        uploadManager.reset()
                        selectedImage = bitmap

                        val imageData = ImageProcessor.compressForFileUpload(bitmap)
                        if (imageData != null) {
                            selectedImageData = imageData
                            selectedMimeType = "image/jpeg"
                            selectedFileType = FileTypeCategory.IMAGE
                        } else {
                            clearSelection()
                            validationErrorMessage = context.getString(R.string.upload_error_processing_image)
                            showValidationError = true
                        }
                    }
                }
            }
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[PoaUploadScreen] Document picker error: ${e.message}")
            }
            validationErrorMessage = context.getString(R.string.upload_error_processing_image)
            showValidationError = true
        }
    }

    // The button row counts as having a selection when there is a preview bitmap, or when the
    // category's shouldShowIcon is true, which lets a PDF or an undecoded TIFF with no bitmap
    // still count.
    val hasSelection = selectedImage != null || (selectedFileType?.shouldShowIcon == true)

    // Uploads the bundled sample at once, skipping local validation and the selection state. If
    // the loader returns null, nothing happens.
    fun handleSampleSelected() {
        val bytes = SandboxSampleLoader.loadJpegBytes(
            context,
            R.drawable.sandbox_sample_poa_utility_bill
        ) ?: return
        uploadManager.reset()
        scope.launch {
            // Clears the country code and document type on the manager, so the sample goes up
            // without them. This also clears values a previous Confirm may have set.
            uploadManager.selectedCountryCode = null
            uploadManager.selectedDocumentType = null
            uploadManager.uploadDocument(bytes, "image/jpeg")
        }
    }

    // Keyed on the status, so it runs once per new value. Success passes the response and Advanced
    // passes nextStep to coordinator.complete; the manager is reset first so the terminal status
    // is not left behind.
    LaunchedEffect(uploadStatus) {
        when (val status = uploadStatus) {
            is UploadStatusState.Success -> {
                uploadManager.reset()
                coordinator.complete(status.response)
            }
            is UploadStatusState.Advanced -> {
                uploadManager.reset()
                coordinator.complete(status.nextStep)
            }
            else -> {}
        }
    }

    // The effect reruns only when needsPassword changes value, so a second demand is seen only
    // after the flag has gone back to false. The field is cleared so the rejected password is not
    // offered again.
    LaunchedEffect(needsPassword) {
        if (needsPassword) {
            isApiPasswordError = true
            passwordFieldValue = ""
            showPdfPasswordModal = true
            uploadManager.resetPasswordState()
        }
    }

    ScreenContainer(modifier = modifier) {
        // A back action is passed only when the coordinator reports canGoBack; otherwise the
        // header gets null.
        FeatureStepsHeader(
            currentStep = currentStep,
            totalSteps = totalSteps,
            onBack = if (coordinator.canGoBack) { { coordinator.goBack() } } else null,
            onClose = onClose
        )

        // Content
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(DiditDimensions.spacingLG),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(R.string.poa_upload_title),
                style = DiditTypography.title,
                color = ThemeManager.primary
            )

            Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))

            Text(
                text = stringResource(R.string.poa_upload_subtitle),
                style = DiditTypography.body,
                color = ThemeManager.secondary
            )

            Spacer(modifier = Modifier.height(DiditDimensions.spacingXL))

            // The badge row appears when either value is known; each present badge takes weight 1,
            // so a single badge fills the full width.
            if (country != null || selectedDocumentType != null) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(IntrinsicSize.Max),
                    horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
                    verticalAlignment = Alignment.Top
                ) {
                    if (country != null) {
                        SelectedCountryBadge(country = country, modifier = Modifier.weight(1f))
                    }
                    selectedDocumentType?.let {
                        SelectedPoaDocumentBadge(documentType = it, modifier = Modifier.weight(1f))
                    }
                }
                Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
            }

            InfoNote(text = stringResource(R.string.poa_requirement_age))

            Spacer(modifier = Modifier.height(DiditDimensions.spacingXL))

            // Tapping the card opens the same source dialog as the upload button, and removing the
            // file runs the full clearSelection.
            DocumentUploadCard(
                titleText = stringResource(R.string.feature_proof_of_address),
                subtitleText = stringResource(R.string.document_choose_from_device),
                allowedTypesText = stringResource(R.string.poa_allowed_types),
                selectedImage = selectedImage,
                selectedFileType = selectedFileType,
                isUploading = uploadStatus.isLoading,
                onTap = { showPickerDialog = true },
                onRemove = {
                    clearSelection()
                }
            )

            Spacer(modifier = Modifier.height(DiditDimensions.spacingLG))

            // The sample strip is disabled while an upload is loading, so a second upload cannot
            // start from here.
            SandboxSingleSampleStrip(
                imageRes = R.drawable.sandbox_sample_poa_utility_bill,
                labelResId = R.string.sandbox_sample_poa_utility_bill,
                enabled = !uploadStatus.isLoading,
                onSampleSelected = ::handleSampleSelected
            )

            Spacer(modifier = Modifier.height(DiditDimensions.spacingLG))

            // Shows the current upload status inline, with the POA processing text used while the
            // upload is in progress.
            UploadInlineStatusView(
                uploadStatus = uploadStatus,
                processingText = stringResource(R.string.poa_processing_document)
            )
        }

        // Buttons
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(DiditDimensions.spacingLG),
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            ButtonSeparator()

            // The order of checks sets the priority. Loading hides every button, an error outranks
            // a selection (a failed upload still shows Try Again), and the upload button appears
            // only when nothing is selected.
            when {
                uploadStatus.isLoading -> {
                    // Loading state: no button
                }
                uploadStatus.isError -> {
                    // Clears the same fields as clearSelection and resets the manager, so the
                    // error branch gives way to the upload button.
                    PrimaryButton(
                        text = stringResource(R.string.common_try_again),
                        onClick = {
                            uploadManager.reset()
                            selectedImage = null
                            selectedImageData = null
                            selectedMimeType = null
                            selectedFileType = null
                            pendingPdfPassword = null
                        }
                    )
                }
                hasSelection -> {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
                        verticalAlignment = Alignment.Top
                    ) {
                        SecondaryButton(
                            text = stringResource(R.string.common_cancel),
                            onClick = {
                                uploadManager.reset()
                                selectedImage = null
                                selectedImageData = null
                                selectedMimeType = null
                                selectedFileType = null
                                pendingPdfPassword = null
                            },
                            modifier = Modifier.weight(1f)
                        )
                        // Example: a locked PDF is parked, the dialog moves it into the selection
                        // with password "x", and Confirm sends the bytes as application/pdf with
                        // "x". Any other MIME type sends a null password. Country and type are
                        // captured when the button is clicked.
                        PrimaryButton(
                            text = stringResource(R.string.document_confirm),
                            onClick = {
                                val data = selectedImageData ?: return@PrimaryButton
                                val mime = selectedMimeType ?: return@PrimaryButton

                                val isPdf = mime == "application/pdf"

                                val password = if (isPdf) pendingPdfPassword else null

                                val countryCode = selectedCountryCode
                                val documentType = selectedDocumentType
                                scope.launch {
                                    // Writes the captured country code and document type onto the
                                    // manager just before the upload, which replaces any nulls
                                    // left by a sample upload.
                                    uploadManager.selectedCountryCode = countryCode
                                    uploadManager.selectedDocumentType = documentType
                                    uploadManager.uploadDocument(data, mime, password)
                                    // The pending password is cleared only after uploadDocument
                                    // returns, so it stays available while the upload runs.
                                    pendingPdfPassword = null
                                }
                            },
                            modifier = Modifier.weight(1f)
                        )
                    }
                }
                else -> {
                    PrimaryButton(
                        text = stringResource(R.string.poa_upload_button),
                        onClick = { showPickerDialog = true }
                    )
                }
            }

            PoweredByView()
        }
    }

    // Document Picker Dialog
    if (showPickerDialog) {
        // Choosing the photo library runs the GetContent picker, and choosing browse runs the
        // OpenDocument picker with the three filters. Either choice, or dismissing, closes this
        // dialog first.
        SdkAlertDialog(
            onDismissRequest = { showPickerDialog = false },
            title = { Text(stringResource(R.string.document_choose_from_device)) },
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
                    documentPickerLauncher.launch(
                        arrayOf(
                            "application/pdf",
                            "image/tiff",
                            "image/*"
                        )
                    )
                }) {
                    Text(stringResource(R.string.document_browse_files))
                }
            }
        )
    }

    // Validation Error Dialog
    if (showValidationError) {
        // Every validation message shares the invalid-file-type title; only the body text comes
        // from validationErrorMessage.
        SdkAlertDialog(
            onDismissRequest = { showValidationError = false },
            title = { Text(stringResource(R.string.upload_error_invalid_file_type)) },
            text = { Text(validationErrorMessage) },
            confirmButton = {
                TextButton(onClick = { showValidationError = false }) {
                    Text(stringResource(R.string.common_ok))
                }
            }
        )
    }

    // PDF Password Modal
    if (showPdfPasswordModal) {
        // OK is enabled only while the field is non-empty. Dismissing or Cancel drops the parked
        // bytes and the pending password and leaves retry mode, so an encrypted PDF cancelled in
        // local mode is never selected.
        SdkAlertDialog(
            onDismissRequest = {
                showPdfPasswordModal = false
                pendingPdfData = null
                pendingPdfPassword = null
                isApiPasswordError = false
                passwordFieldValue = ""
            },
            title = { Text(stringResource(R.string.pdf_password_title)) },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
                    horizontalAlignment = Alignment.Start
                ) {
                    // The incorrect-password wording needs retry mode and the manager's incorrect
                    // flag together; a first local prompt always shows the subtitle.
                    val showError = isApiPasswordError && isIncorrectPassword
                    Text(
                        text = if (showError) {
                            stringResource(R.string.pdf_password_incorrect)
                        } else {
                            stringResource(R.string.pdf_password_subtitle)
                        },
                        style = DiditTypography.body,
                        color = if (showError) DiditColors.error else ThemeManager.secondary
                    )
                    OutlinedTextField(
                        value = passwordFieldValue,
                        onValueChange = { passwordFieldValue = it },
                        placeholder = { Text(stringResource(R.string.pdf_password_placeholder)) },
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (isApiPasswordError) {
                            // Password retry during upload - continue upload with new password
                            showPdfPasswordModal = false
                            // The typed value is captured before launching the coroutine. The
                            // retry flag and the field are cleared only after retryWithPassword
                            // returns.
                            val password = passwordFieldValue
                            scope.launch {
                                uploadManager.retryWithPassword(password)
                                isApiPasswordError = false
                                passwordFieldValue = ""
                            }
                        } else {
                            // Local mode uploads nothing: the parked bytes become the selection
                            // and the typed password waits for Confirm. The password is not
                            // checked on the device.
                            showPdfPasswordModal = false
                            selectedImage = null
                            selectedImageData = pendingPdfData
                            selectedMimeType = "application/pdf"
                            selectedFileType = FileTypeCategory.PDF
                            pendingPdfPassword = passwordFieldValue
                            pendingPdfData = null
                        }
                    },
                    enabled = passwordFieldValue.isNotEmpty()
                ) {
                    Text(stringResource(R.string.common_ok))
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
            }
        )
    }
}
