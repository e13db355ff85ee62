/*
 * Walks the user through uploading one file for each requested Document AI document, in list
 * order. The step reads three flows from the upload manager: the uploading flag, the set of
 * completed document keys and a rejection message. The first document whose key is not completed
 * becomes the active one. Local state holds the current pick (preview bitmap, bytes, MIME type and
 * file category), which either system picker fills and which Confirm passes to uploadDocument. A
 * change in the completed keys clears that pick, so the next document starts empty, and private
 * helpers draw each row, badge, status pill and the error banner.
 */
package me.didit.sdk.features.documentai.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import me.didit.sdk.R
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.document.camera.ImageProcessor
import me.didit.sdk.features.document.components.DocumentUploadCard
import me.didit.sdk.features.document.components.FileTypeCategory
import me.didit.sdk.features.documentai.DocumentAiUploadManager
import me.didit.sdk.features.sandbox.ui.SandboxSingleSampleStrip
import me.didit.sdk.models.session.DocumentAiDocument
import me.didit.sdk.models.session.DocumentAiMimeTypes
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
 * Document AI step: lets the user upload a file for each requested document in turn.
 */
@Composable
fun DocumentAiStepView(
    uploadManager: DocumentAiUploadManager,
    documents: List<DocumentAiDocument>,
    totalFeatures: Int,
    currentFeatureIndex: Int,
    onClose: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Both pickers use the context's contentResolver to read the chosen URI, and the sample
    // shortcut uses its resources to decode the bundled image.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each collectAsState recomposes the screen when the manager emits, so the button area and the
    // rows follow uploads without any local bookkeeping.
    val isUploading by uploadManager.isUploading.collectAsState()
    val completedKeys by uploadManager.completedKeys.collectAsState()
    val rejectionMessage by uploadManager.rejectionMessage.collectAsState()

    // The active document is the first one not yet completed. For example, with keys [a, b, c] and
    // completed {a}, b is active. It is null when the list is empty or every key is completed,
    // which hides the upload section and disables the Upload button.
    val activeDocument = documents.firstOrNull { it.documentKey !in completedKeys }
    // The index is looked up by key, giving -1 when nothing is active. Completion is tracked by
    // key, so documents that share a key finish together and the first of them supplies the index.
    val activeIndex =
        activeDocument?.let { doc -> documents.indexOfFirst { it.documentKey == doc.documentKey } } ?: -1

    // The selection is held with remember rather than rememberSaveable, so it survives
    // recomposition but not recreation of the host activity.
    var selectedImage by remember { mutableStateOf<Bitmap?>(null) }
    var selectedData by remember { mutableStateOf<ByteArray?>(null) }
    var selectedMimeType by remember { mutableStateOf<String?>(null) }
    var selectedFileType by remember { mutableStateOf<FileTypeCategory?>(null) }
    var showPickerDialog by remember { mutableStateOf(false) }

    // Resets all four selection fields together so they never disagree. The picker dialog flag is
    // left alone.
    fun clearSelection() {
        selectedImage = null
        selectedData = null
        selectedMimeType = null
        selectedFileType = null
    }

    // A pick counts as present when there is a preview bitmap or when the category's
    // shouldShowIcon flag is set. Bytes alone do not enable Cancel and Confirm.
    val hasSelection = selectedImage != null || (selectedFileType?.shouldShowIcon == true)

    // Reset the selection whenever a document finishes uploading
    LaunchedEffect(completedKeys) {
        // The effect also runs on first composition, where there is nothing to clear. It
        // relaunches each time completedKeys changes to a non-equal set, so the next active
        // document starts without the previous pick.
        clearSelection()
    }

    val photoPickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        uri ?: return@rememberLauncherForActivityResult
        // Any read or decode failure is only logged, and only when SdkLogger is enabled; the
        // previous selection stays in place.
        try {
            context.contentResolver.openInputStream(uri)?.use { stream ->
                val bitmap = BitmapFactory.decodeStream(stream)?.let { ImageProcessor.upright(it, context.contentResolver.openInputStream(uri)) } ?: return@use
                // The rejection is cleared once a bitmap has decoded and before compression. A
                // failed compression therefore clears the error but keeps the old selection.
                uploadManager.clearRejection()
                // Every photo-library pick is re-encoded, so it is uploaded as image/jpeg whatever
                // its source format.
                ImageProcessor.compressForFileUpload(bitmap)?.let { data ->
                    selectedImage = bitmap
                    selectedData = data
                    selectedMimeType = "image/jpeg"
                    selectedFileType = FileTypeCategory.IMAGE
                }
            }
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[DocumentAiStepView] Photo picker error: ${e.message}")
            }
        }
    }

    // The file browser is opened with image and PDF types from the dialog; a null URI means the
    // user cancelled.
    val documentPickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
        uri ?: return@rememberLauncherForActivityResult
        try {
            // The type comes from the content resolver, not from the file bytes. A null type
            // matches no branch below, so the file is ignored after the rejection is cleared.
            val mimeType = context.contentResolver.getType(uri)
            context.contentResolver.openInputStream(uri)?.use { stream ->
                val data = stream.readBytes()
                uploadManager.clearRejection()
                // This when has no else branch, so any type other than PDF or an image is dropped
                // silently.
                when {
                    // A PDF is kept as raw bytes under its own MIME type with no preview bitmap.
                    // selectedImage is reset so that a preview from an earlier pick does not
                    // linger.
                    mimeType == "application/pdf" -> {
                        selectedImage = null
                        selectedData = data
                        selectedMimeType = mimeType
                        selectedFileType = FileTypeCategory.PDF
                    }
                    mimeType?.startsWith("image/") == true -> {
                        // Images other than TIFF must decode with BitmapFactory for the preview.
                        // If that fails, the file is skipped entirely. A TIFF that cannot be
                        // decoded is kept without a preview bitmap.
                        val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size)?.let { ImageProcessor.upright(it, data.inputStream()) }
                        if (bitmap == null && mimeType != "image/tiff") return@use
                        selectedImage = bitmap
                        // A TIFF always uploads its original bytes and type, even when a preview
                        // bitmap did decode.
                        if (mimeType == "image/tiff") {
                            selectedData = data
                            selectedMimeType = mimeType
                            selectedFileType = FileTypeCategory.TIFF
                        } else {
                            // Other image formats are re-encoded through compressForFileUpload.
                            // For example, a PNG picked here uploads as image/jpeg.
                            bitmap?.let { ImageProcessor.compressForFileUpload(it) }?.let { compressed ->
                                selectedData = compressed
                                selectedMimeType = "image/jpeg"
                                selectedFileType = FileTypeCategory.IMAGE
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[DocumentAiStepView] Document picker error: ${e.message}")
            }
        }
    }

    ScreenContainer(modifier = modifier) {
        // The header's step is 1-based, so currentFeatureIndex 0 shows step 1 of totalFeatures.
        FeatureStepsHeader(
            totalSteps = totalFeatures,
            currentStep = currentFeatureIndex + 1,
            onClose = onClose,
        )

        // weight(1f) makes only this middle column scroll, which keeps the button area pinned
        // below it.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(DiditDimensions.spacingLG),
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingLG),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM)) {
                Text(
                    text = stringResource(R.string.document_ai_title),
                    style = DiditTypography.title,
                    color = ThemeManager.primary,
                )
                // The count is the total number of requested documents, including the ones already
                // uploaded.
                Text(
                    text = stringResource(R.string.document_ai_description_count, documents.size),
                    style = DiditTypography.body,
                    color = ThemeManager.secondary,
                )
            }

            if (documents.isNotEmpty()) {
                Column(verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM)) {
                    // The completed and active flags come from key comparisons. The list position
                    // is passed only for the badge number.
                    documents.forEachIndexed { index, document ->
                        DocumentRow(
                            document = document,
                            index = index,
                            isCompleted = document.documentKey in completedKeys,
                            isActive = document.documentKey == activeDocument?.documentKey,
                        )
                    }
                }
            }

            // The upload section exists only while some document is still pending.
            activeDocument?.let { doc ->
                Column(verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM)) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The pill shows the 1-based position of the active document. For example,
                        // the second of three documents shows "2 / 3".
                        PillLabel(
                            text = "${activeIndex + 1} / ${documents.size}",
                            textColor = ThemeManager.pillText,
                            backgroundColor = ThemeManager.surface2,
                        )
                        Text(
                            text = doc.title,
                            color = ThemeManager.primary,
                            style = DiditTypography.body,
                        )
                    }

                    if (doc.fields.isNotEmpty()) {
                        // Field names are shown with underscores turned into spaces, so
                        // "invoice_number" reads "invoice number".
                        Text(
                            text = stringResource(R.string.document_ai_extracted_fields) + " " +
                                doc.fields.joinToString(", ") { it.name.replace("_", " ") },
                            color = ThemeManager.secondary,
                            style = DiditTypography.caption,
                        )
                    }

                    // Tapping the card opens the same chooser dialog as the Upload button, and
                    // removing the pick clears all four selection fields.
                    DocumentUploadCard(
                        titleText = stringResource(R.string.document_ai_upload_your_doc, doc.title),
                        subtitleText = stringResource(R.string.document_choose_from_device),
                        allowedTypesText = allowedTypesText(doc) + " · " +
                            stringResource(R.string.document_ai_max_file_size),
                        selectedImage = selectedImage,
                        selectedFileType = selectedFileType,
                        isUploading = isUploading,
                        onTap = { showPickerDialog = true },
                        onRemove = { clearSelection() },
                    )

                    // Sample shortcut, offered only for documents that accept JPEG images
                    val canFillSample =
                        DocumentAiMimeTypes.normalize(doc.allowedFileTypes).contains("image/jpeg")
                    if (canFillSample) {
                        // The key is captured while composing this document, so the launched
                        // upload targets the document that was active when the strip was drawn.
                        val documentKey = doc.documentKey
                        SandboxSingleSampleStrip(
                            imageRes = R.drawable.sandbox_sample_docai_invoice,
                            labelResId = R.string.sandbox_sample_docai_invoice,
                            enabled = !isUploading,
                            onSampleSelected = {
                                val bitmap = BitmapFactory.decodeResource(
                                    context.resources, R.drawable.sandbox_sample_docai_invoice,
                                )
                                val bytes = bitmap?.let { ImageProcessor.compressForFileUpload(it) }
                                if (bytes != null) {
                                    // The sample skips the selection and Confirm steps and uploads
                                    // directly. If the resource fails to decode or to compress,
                                    // the tap does nothing.
                                    scope.launch { uploadManager.uploadDocument(documentKey, bytes, "image/jpeg") }
                                }
                            },
                        )
                    }
                }
            }
        }

        // Action buttons with ButtonSeparator
        Column(
            modifier = Modifier.fillMaxWidth().padding(DiditDimensions.spacingLG),
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            ButtonSeparator()
            // The button area shows only the first matching state: a rejection, then an upload in
            // progress, then a pending pick, and otherwise Upload. The let block ends in a Unit
            // call, so the elvis branch runs only when rejectionMessage is null.
            rejectionMessage?.let { message ->
                ErrorBanner(message = message)
                // Try again clears both the rejection and the pick, which brings back the plain
                // Upload button for the same active document.
                PrimaryButton(
                    text = stringResource(R.string.common_try_again),
                    onClick = {
                        uploadManager.clearRejection()
                        clearSelection()
                    },
                )
            } ?: if (isUploading) {
                // While uploading, a disabled loading button replaces Confirm, so the same bytes
                // cannot be sent twice from this screen.
                PrimaryButton(
                    text = stringResource(R.string.document_ai_uploading),
                    onClick = {},
                    enabled = false,
                    loading = true,
                )
            } else if (hasSelection) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
                    verticalAlignment = Alignment.Top,
                ) {
                    SecondaryButton(
                        text = stringResource(R.string.common_cancel),
                        onClick = { clearSelection() },
                        modifier = Modifier.weight(1f),
                    )
                    // Confirm reads the current bytes and type. If either is missing, or no
                    // document is active, the tap does nothing.
                    PrimaryButton(
                        text = stringResource(R.string.document_confirm),
                        onClick = {
                            val data = selectedData
                            val mimeType = selectedMimeType
                            if (activeDocument != null && data != null && mimeType != null) {
                                scope.launch {
                                    // The document key is taken from activeDocument as it stood in
                                    // the composition that built this button.
                                    uploadManager.uploadDocument(activeDocument.documentKey, data, mimeType)
                                }
                            }
                        },
                        modifier = Modifier.weight(1f),
                    )
                }
            } else {
                // The button is disabled once every document is completed, because activeDocument
                // is then null.
                PrimaryButton(
                    text = stringResource(R.string.document_ai_upload),
                    onClick = { showPickerDialog = true },
                    enabled = activeDocument != null,
                )
            }

            PoweredByView()
        }
    }

    // The confirm slot opens the photo library and the dismiss slot opens the file browser. Both
    // close the dialog before launching, and tapping outside simply closes it.
    if (showPickerDialog) {
        SdkAlertDialog(
            onDismissRequest = { showPickerDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showPickerDialog = false
                        photoPickerLauncher.launch("image/*")
                    },
                ) {
                    Text(
                        text = stringResource(R.string.document_photo_library),
                        style = DiditTypography.body,
                        color = DiditColors.button1,
                    )
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        showPickerDialog = false
                        documentPickerLauncher.launch(arrayOf("image/*", "application/pdf"))
                    },
                ) {
                    Text(
                        text = stringResource(R.string.document_browse_files),
                        style = DiditTypography.body,
                        color = DiditColors.button1,
                    )
                }
            },
            title = {
                Text(text = stringResource(R.string.document_choose_from_device))
            },
        )
    }
}

/**
 * Draws one document's row. The border is strongest for the active document (alpha 0.4), lighter
 * for completed ones (0.15) and faintest for pending ones (0.10). Title and description are fully
 * opaque unless the document is still pending, in which case they drop to 0.6.
 */
@Composable
private fun DocumentRow(
    document: DocumentAiDocument,
    index: Int,
    isCompleted: Boolean,
    isActive: Boolean,
) {
    val alpha = when {
        isActive -> 0.4f
        isCompleted -> 0.15f
        else -> 0.10f
    }
    val contentAlpha = if (isCompleted || isActive) 1f else 0.6f

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .border(
                1.dp,
                ThemeManager.pillText.copy(alpha = alpha),
                RoundedCornerShape(DiditDimensions.radiusMedium),
            )
            .padding(DiditDimensions.spacingMD),
        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
        verticalAlignment = Alignment.Top,
    ) {
        StatusBadge(index = index, isCompleted = isCompleted, isActive = isActive)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXS),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = document.title,
                    style = DiditTypography.body,
                    color = ThemeManager.primary.copy(alpha = contentAlpha),
                )
                StatusPill(isCompleted = isCompleted, isActive = isActive)
            }
            // The description line is omitted when it is empty, so the row has no blank gap.
            if (document.description.isNotEmpty()) {
                Text(
                    text = document.description,
                    style = DiditTypography.caption,
                    color = ThemeManager.secondary.copy(alpha = contentAlpha),
                )
            }
        }
    }
}

/**
 * Draws a 32dp circle: a check on the button colour when completed, the 1-based number when active
 * (index 2 shows "3"), and otherwise a faded lock. Completed is checked first, so it wins if both
 * flags are set.
 */
@Composable
private fun StatusBadge(index: Int, isCompleted: Boolean, isActive: Boolean) {
    val backgroundColor = when {
        isCompleted -> ThemeManager.button1
        isActive -> ThemeManager.surface2
        else -> ThemeManager.surface2.copy(alpha = 0.5f)
    }
    Box(
        modifier = Modifier
            .size(32.dp)
            .background(backgroundColor, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        when {
            isCompleted -> {
                Icon(
                    imageVector = Icons.Filled.Check,
                    contentDescription = null,
                    tint = ThemeManager.buttonText1,
                    modifier = Modifier.size(16.dp),
                )
            }
            isActive -> {
                Text(
                    text = "${index + 1}",
                    style = DiditTypography.caption,
                    color = ThemeManager.pillText,
                )
            }
            else -> {
                Icon(
                    imageVector = Icons.Filled.Lock,
                    contentDescription = null,
                    tint = ThemeManager.pillText.copy(alpha = 0.4f),
                    modifier = Modifier.size(14.dp),
                )
            }
        }
    }
}

/**
 * Labels the row Uploaded, Required now or Next. The same completed-before-active order as the
 * badge keeps the two in agreement.
 */
@Composable
private fun StatusPill(isCompleted: Boolean, isActive: Boolean) {
    when {
        isCompleted -> PillLabel(
            text = stringResource(R.string.document_ai_uploaded),
            textColor = ThemeManager.button1,
            backgroundColor = ThemeManager.button1.copy(alpha = 0.15f),
        )
        isActive -> PillLabel(
            text = stringResource(R.string.document_ai_required_now),
            textColor = ThemeManager.pillText,
            backgroundColor = ThemeManager.surface2,
        )
        else -> PillLabel(
            text = stringResource(R.string.document_ai_next),
            textColor = ThemeManager.pillText.copy(alpha = 0.5f),
            backgroundColor = ThemeManager.surface2.copy(alpha = 0.4f),
        )
    }
}

/**
 * Provides the rounded pill used by the status labels and by the active-document counter, each
 * with its own colours.
 */
@Composable
private fun PillLabel(text: String, textColor: Color, backgroundColor: Color) {
    Text(
        text = text,
        style = DiditTypography.smallCaption,
        color = textColor,
        modifier = Modifier
            .background(backgroundColor, RoundedCornerShape(DiditDimensions.radiusLarge))
            .padding(horizontal = DiditDimensions.spacingSM, vertical = 2.dp),
    )
}

/**
 * Shows the manager's rejection text next to a warning icon. The text takes the remaining width
 * and wraps instead of pushing the icon out.
 */
@Composable
private fun ErrorBanner(message: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.Red.copy(alpha = 0.10f), RoundedCornerShape(DiditDimensions.radiusMedium))
            .padding(DiditDimensions.spacingMD),
        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Filled.Warning,
            contentDescription = null,
            tint = DiditColors.error,
            modifier = Modifier.size(20.dp),
        )
        Text(
            text = message,
            color = DiditColors.error,
            style = DiditTypography.caption,
            textAlign = TextAlign.Start,
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * Normalizes the document's allowed types before building the display label, the same
 * normalization that the sample shortcut checks for image/jpeg.
 */
private fun allowedTypesText(document: DocumentAiDocument): String =
    DocumentAiMimeTypes.displayLabel(DocumentAiMimeTypes.normalize(document.allowedFileTypes))
