/*
 * Renders the KYB company-document step: it lists the required document groups, lets the user pick
 * one file for the first unfinished group, previews it and uploads it through the coordinator. The
 * required groups come from the coordinator's session data. `completedGroups` starts from the
 * coordinator's last upload response and grows only when an upload succeeds, and the active group
 * is derived from both on every recomposition. The picked file lives in four remembered states:
 * `select` fills them together and `clearSelection` empties them together. `doUpload` writes the
 * bytes to a cache file, hands it to `uploadDocuments`, deletes it, and then either marks the
 * group done or sets the error text.
 */
package me.didit.sdk.features.kyb.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.didit.sdk.R
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.document.components.FileTypeCategory
import me.didit.sdk.features.kyb.KybCoordinator
import me.didit.sdk.features.kyb.components.DocumentGroupCard
import me.didit.sdk.features.kyb.components.DocumentRequirementsCard
import me.didit.sdk.features.kyb.components.GroupState
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.components.SdkAlertDialog
import me.didit.sdk.ui.components.SecondaryButton
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Keys are looked up upper-cased, so "legal_presence" finds the first entry; a key missing here is
 * shown on its card as the raw group string.
 */
private val GROUP_LABELS = mapOf(
    "LEGAL_PRESENCE" to R.string.kyb_doc_group_legal_presence,
    "COMPANY_DETAILS" to R.string.kyb_doc_group_company_details,
    "OWNERSHIP_STRUCTURE" to R.string.kyb_doc_group_ownership_structure,
    "REPRESENTATIVES_AUTHORIZATION" to R.string.kyb_doc_group_representatives_authorization,
    "OTHER" to R.string.kyb_doc_group_other,
)

/**
 * KYB company documents: one document per required group, uploaded in order. The first group not
 * yet uploaded is active; the upload that completes the last group moves the flow on.
 */
@Composable
fun DocumentUploadScreen(
    coordinator: KybCoordinator,
    step: Int,
    total: Int,
    onClose: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    // Tied to this composition, so an upload still running is cancelled when the screen leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Drives the bottom button's uploading state and disables Remove while true.
    val isLoading by coordinator.isLoading.collectAsState()
    val sessionData by coordinator.sessionData.collectAsState()

    // Empty when there is no session data or no list, which leaves no cards, no active group and a
    // disabled upload button.
    val requiredGroups = sessionData?.kybRequiredDocumentGroups.orEmpty()
    val companyCountry = sessionData?.kybCompany?.countryCode
    // Groups the backend already counts a document for (a resumed session) start as completed.
    val completedGroups = remember {
        // `remember` has no key, so this is seeded once when the screen first composes and never
        // re-read from the coordinator. Example: documentGroups {LEGAL_PRESENCE: total 1, OTHER:
        // total 0} seeds {LEGAL_PRESENCE}.
        mutableStateOf(
            coordinator.documentUploadResponse.value?.documentGroups.orEmpty()
                .filterValues { it.total > 0 }.keys,
        )
    }
    // Example: required [LEGAL_PRESENCE, COMPANY_DETAILS, OTHER] with {LEGAL_PRESENCE} completed
    // gives COMPANY_DETAILS. When every required group is completed, or none is required, this is
    // null and the pick box is hidden.
    val activeGroup = requiredGroups.firstOrNull { it !in completedGroups.value }

    // Only the bytes decide whether a file counts as selected (see `hasSelection`); the MIME type,
    // category and bitmap are companions for upload naming and preview.
    val selectedFileData = remember { mutableStateOf<ByteArray?>(null) }
    val selectedMimeType = remember { mutableStateOf<String?>(null) }
    val selectedFileType = remember { mutableStateOf<FileTypeCategory?>(null) }
    val selectedImage = remember { mutableStateOf<Bitmap?>(null) }
    val localUploadError = remember { mutableStateOf<String?>(null) }
    val showPickerDialog = remember { mutableStateOf(false) }

    // A null Uri (the picker was cancelled) returns with nothing changed.
    fun select(uri: Uri?) {
        uri ?: return
        try {
            // A content type the resolver cannot report is treated as JPEG, which also picks the
            // "jpg" extension in `doUpload`.
            val mimeType = context.contentResolver.getType(uri) ?: "image/jpeg"
            // The whole file is read into memory. A null stream returns before any state is
            // touched, so an earlier selection and error stay as they were.
            val data = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return
            // The old error is cleared only after the read succeeded; a failed read keeps the
            // previous selection and shows the error instead.
            localUploadError.value = null
            selectedFileData.value = data
            selectedMimeType.value = mimeType
            selectedFileType.value = FileTypeCategory.from(mimeType)
            // A PDF has no preview; an image that does not decode is still uploaded as picked.
            selectedImage.value = if (mimeType.startsWith("image/")) BitmapFactory.decodeByteArray(data, 0, data.size) else null
        } catch (e: Exception) {
            // Logging depends on the SDK logger switch; the user sees only the generic
            // upload-error string.
            if (SdkLogger.isEnabled) Log.e("DiditSDK", "[KybDocuments] Picker error: ${e.message}")
            localUploadError.value = context.getString(R.string.kyb_documents_upload_error)
        }
    }

    // GetContent serves the photo-library choice and OpenDocument the browse-files choice; both
    // deliver their Uri to `select`.
    val photoPickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { select(it) }
    val documentPickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { select(it) }
    val hasSelection = selectedFileData.value != null

    // The header, the weighted scrolling column and the bottom buttons stack vertically, so the
    // buttons stay at the bottom however many groups are listed.
    ScreenContainer(modifier = Modifier.fillMaxSize().padding(horizontal = DiditDimensions.spacingXL)) {
        FeatureStepsHeader(currentStep = step, totalSteps = total, onClose = onClose)

        Column(
            modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
        ) {
            Spacer(Modifier.height(DiditDimensions.spacingLG))
            Text(stringResource(R.string.kyb_documents_title), style = DiditTypography.title, color = ThemeManager.primary)
            Text(stringResource(R.string.kyb_documents_description), style = DiditTypography.body, color = ThemeManager.secondary)

            DocumentRequirementsCard(sessionData?.kybDocumentRequirements)

            // State priority is completed, then active, then locked. Example: required [A, B, C]
            // with {C} completed gives A active, B locked and C completed.
            requiredGroups.forEachIndexed { index, group ->
                DocumentGroupCard(
                    groupLabel = GROUP_LABELS[group.uppercase()]?.let { stringResource(it) } ?: group,
                    groupKey = group,
                    subtypeConfig = sessionData?.kybDocumentSubtypeConfig,
                    index = index,
                    state = when {
                        group in completedGroups.value -> GroupState.COMPLETED
                        group == activeGroup -> GroupState.ACTIVE
                        else -> GroupState.LOCKED
                    },
                    companyCountryCode = companyCountry,
                )
            }

            // The pick box exists only while some required group is still open.
            if (activeGroup != null) {
                // Tapping is disabled once a file is held, so the user must remove or cancel
                // before picking another.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(1.dp, ThemeManager.pillText.copy(alpha = 0.3f), RoundedCornerShape(16.dp))
                        .clickable(enabled = !hasSelection, onClick = ShowPickerDialogIfGroupAction(activeGroup, showPickerDialog))
                        .padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXS),
                ) {
                    // Copied to a local so the null check smart-casts for the preview.
                    val image = selectedImage.value
                    // A decoded bitmap is previewed. Otherwise a held file (a PDF, or an image
                    // that did not decode) shows its category name; with nothing held, the upload
                    // prompt shows.
                    when {
                        image != null -> Image(image.asImageBitmap(), contentDescription = null, modifier = Modifier.heightIn(max = 180.dp))
                        hasSelection -> Text(selectedFileType.value?.name.orEmpty(), style = DiditTypography.headline, color = ThemeManager.primary)
                        else -> {
                            Text(stringResource(R.string.kyb_documents_upload_your_doc), style = DiditTypography.headline, color = ThemeManager.primary)
                            Text(stringResource(R.string.kyb_documents_choose_from_device), style = DiditTypography.body, color = ThemeManager.button1)
                        }
                    }
                    // Remove is offered only with a selection and is disabled while the
                    // coordinator is loading.
                    if (hasSelection) {
                        TextButton(
                            onClick = ClearSelectionFirstAction(coordinator, selectedFileData, selectedMimeType, selectedFileType, selectedImage, localUploadError),
                            enabled = !isLoading,
                        ) {
                            Text(stringResource(R.string.kyb_documents_remove), color = ThemeManager.secondary)
                        }
                    }
                    Text(stringResource(R.string.kyb_documents_allowed_types), style = DiditTypography.smallCaption, color = ThemeManager.surface1)
                }
            }

            // Set by a failed pick in `select` or a failed upload in `doUpload`.
            localUploadError.value?.let { error ->
                Text(error, style = DiditTypography.smallCaption, color = Color(0xFFE53E3E))
            }
            Spacer(Modifier.height(DiditDimensions.spacingSM))
        }

        Spacer(Modifier.height(DiditDimensions.spacingSM))
        // The first matching case wins. Loading beats an error, which beats a held file. So after
        // a failed upload the file is still held but "try again" shows instead of cancel and
        // confirm.
        when {
            isLoading -> PrimaryButton(
                text = stringResource(R.string.kyb_documents_uploading),
                onClick = {},
                enabled = false,
                loading = true,
                modifier = Modifier.fillMaxWidth(),
            )
            localUploadError.value != null -> PrimaryButton(
                text = stringResource(R.string.kyb_documents_try_again),
                onClick = ClearSelectionThirdAction(coordinator, selectedFileData, selectedMimeType, selectedFileType, selectedImage, localUploadError),
                modifier = Modifier.fillMaxWidth(),
            )
            hasSelection -> Row(horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD)) {
                SecondaryButton(
                    text = stringResource(R.string.kyb_documents_cancel),
                    onClick = ClearSelectionSecondAction(coordinator, selectedFileData, selectedMimeType, selectedFileType, selectedImage, localUploadError),
                    modifier = Modifier.weight(1f),
                )
                // The active group read in this composition is the one the upload is filed under.
                PrimaryButton(
                    text = stringResource(R.string.kyb_documents_confirm),
                    onClick = UploadAction(
                        activeGroup, coordinator, scope, selectedFileData, selectedMimeType, localUploadError,
                        context, completedGroups, selectedFileType, selectedImage,
                    ),
                    modifier = Modifier.weight(1f),
                )
            }
            else -> PrimaryButton(
                text = stringResource(R.string.kyb_documents_upload_button),
                onClick = ShowPickerDialogIfGroupAction(activeGroup, showPickerDialog),
                enabled = activeGroup != null,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        Spacer(Modifier.height(DiditDimensions.spacingMD))
        PoweredByView(Modifier.fillMaxWidth())
        Spacer(Modifier.height(DiditDimensions.spacingSM))
    }

    // The dialog's confirm slot opens the photo library and its dismiss slot opens the file
    // browser; tapping outside only closes it.
    if (showPickerDialog.value) {
        SdkAlertDialog(
            onDismissRequest = { showPickerDialog.value = false },
            confirmButton = {
                TextButton(onClick = LaunchPhotoPickerAction(photoPickerLauncher, showPickerDialog)) {
                    Text(stringResource(R.string.document_photo_library), color = ThemeManager.button1)
                }
            },
            dismissButton = {
                TextButton(onClick = LaunchDocumentPickerAction(documentPickerLauncher, showPickerDialog)) {
                    Text(stringResource(R.string.document_browse_files), color = ThemeManager.button1)
                }
            },
            title = { Text(stringResource(R.string.kyb_documents_choose_from_device)) },
        )
    }
}

/** Drops the picked file and any upload error. */
internal fun clearSelection(
    coordinator: KybCoordinator,
    selectedFileData: MutableState<ByteArray?>,
    selectedMimeType: MutableState<String?>,
    selectedFileType: MutableState<FileTypeCategory?>,
    selectedImage: MutableState<Bitmap?>,
    localUploadError: MutableState<String?>,
) {
    selectedFileData.value = null
    selectedMimeType.value = null
    selectedFileType.value = null
    selectedImage.value = null
    localUploadError.value = null
    // Clears the coordinator's error as well, so no stale error from either source survives.
    coordinator.clearError()
}

/**
 * Uploads the picked file for [activeGroup]. On success the group counts as completed and the
 * selection is cleared; a failure keeps the selection and shows the upload error.
 */
internal fun doUpload(
    activeGroup: String?,
    coordinator: KybCoordinator,
    scope: CoroutineScope,
    selectedFileData: MutableState<ByteArray?>,
    selectedMimeType: MutableState<String?>,
    localUploadError: MutableState<String?>,
    context: Context,
    completedGroups: MutableState<Set<String>>,
    selectedFileType: MutableState<FileTypeCategory?>,
    selectedImage: MutableState<Bitmap?>,
) {
    // Without an active group or picked bytes there is nothing to upload, and no state changes.
    val group = activeGroup ?: return
    val data = selectedFileData.value ?: return
    // KybApi sends the part's type by the file's extension.
    val extension = when (selectedMimeType.value) {
        "application/pdf" -> "pdf"
        "image/png" -> "png"
        "image/webp" -> "webp"
        else -> "jpg"
    }
    // Cleared before the request so an earlier failure message disappears while this upload runs.
    localUploadError.value = null
    scope.launch {
        // The temp file is written off the main thread in the app cache. Its name is "kyb_" plus
        // the lower-cased group, a random part and the extension, e.g. kyb_legal_presence_…pdf.
        val file = withContext(Dispatchers.IO) {
            File.createTempFile("kyb_${group.lowercase()}_", ".$extension", context.cacheDir).apply { writeBytes(data) }
        }
        // `finally` deletes the file whether `uploadDocuments` returns or throws; a thrown
        // exception then leaves the coroutine before the result handling below.
        val result = try {
            coordinator.uploadDocuments(listOf(file))
        } finally {
            file.delete()
        }
        // Adding to a set makes a repeated group a no-op. The next recomposition moves
        // `activeGroup` to the following open group, and `clearSelection` resets the pick box for
        // it.
        result.onSuccess {
            completedGroups.value = completedGroups.value + group
            clearSelection(coordinator, selectedFileData, selectedMimeType, selectedFileType, selectedImage, localUploadError)
        }.onFailure {
            // The selection is kept, so the same file can be retried without picking it again.
            localUploadError.value = context.getString(R.string.kyb_documents_upload_error)
        }
    }
}
