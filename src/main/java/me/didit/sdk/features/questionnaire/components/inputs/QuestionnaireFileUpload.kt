/*
 * Compose input for a questionnaire question that collects files or images, with a thumbnail and
 * size row for each chosen file. A bottom sheet offers camera and gallery for image questions and
 * a document picker for all questions; every picker result goes through processFile. processFile
 * reads the bytes, re-encodes images as JPEG, test-opens PDFs with PdfRenderer and appends a new
 * entry through onFilesChange. A PDF that fails to open is held in the pending state and added,
 * with the typed password, from a dialog. The caller owns the file list: this code never changes
 * it in place and only hands back new lists.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import coil.compose.AsyncImage
import me.didit.sdk.R
import me.didit.sdk.features.document.camera.ImageProcessor
import me.didit.sdk.features.document.components.FileTypeCategory
import me.didit.sdk.models.session.QuestionType
import me.didit.sdk.models.session.QuestionnaireFileInfo
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.ui.components.dashedBorder
import me.didit.sdk.ui.components.SdkAlertDialog
import me.didit.sdk.ui.components.SdkBottomSheet
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID

/**
 * Stateless with respect to the file list, so every add or delete builds a new list from the
 * `files` it was last given. Local state covers only the sheet, the dialog, the pending PDF and
 * the camera target.
 */
@Composable
internal fun QuestionnaireFileUpload(
    question: QuestionnaireQuestion,
    files: List<QuestionnaireFileInfo>,
    onFilesChange: (List<QuestionnaireFileInfo>) -> Unit,
) {
    val context = LocalContext.current
    var showSourceSheet by remember { mutableStateOf(false) }
    var showPasswordDialog by remember { mutableStateOf(false) }
    // These four pending values carry a PDF that failed to open from processFile to the dialog's
    // confirm button. Nothing clears them on cancel, and the next failed PDF overwrites them.
    var pendingFileUri by remember { mutableStateOf<Uri?>(null) }
    var pendingFileName by remember { mutableStateOf("") }
    var pendingFileMimeType by remember { mutableStateOf("") }
    var pendingFileData by remember { mutableStateOf<ByteArray?>(null) }
    var passwordText by remember { mutableStateOf("") }
    // Saved, as the camera app may outlive this activity (a rotation recreates it) before it answers.
    var cameraImageUri by rememberSaveable { mutableStateOf<Uri?>(null) }

    val maxFiles = question.maxFiles
    val isImageType = question.type == QuestionType.IMAGE
    // With maxFiles = 3 and three files, this is false, so the add tile and the allowed-types hint
    // are hidden.
    val canAddMore = files.size < maxFiles

    // Runs the steps in a fixed order: read, compress images, test-open PDFs, then append. A PDF
    // that fails the test goes to the dialog and is never appended here.
    fun processFile(uri: Uri) {
        try {
            val contentResolver = context.contentResolver
            // When the resolver reports no type, the generic binary type is used, so the file is
            // neither compressed nor PDF-tested.
            val mimeType = contentResolver.getType(uri) ?: "application/octet-stream"
            val fileName = getFileName(context, uri)

            // Loads the whole file into memory. If the stream is null, the method returns and
            // nothing is added.
            var data: ByteArray = contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return

            // Images are always re-encoded, so the stored bytes and the size shown in FileRow are
            // the compressed ones, not the original file.
            if (mimeType.startsWith("image/")) {
                data = compressImage(data)
            }

            // The renderer is opened and closed at once; only whether it throws matters. If
            // openFileDescriptor returns null, no exception occurs and the PDF is added normally.
            if (mimeType == "application/pdf") {
                try {
                    contentResolver.openFileDescriptor(uri, "r")?.use { fd ->
                        PdfRenderer(fd).close()
                    }
                } catch (e: Exception) {
                    // The PDF could not be opened, so ask for its password before adding it
                    pendingFileUri = uri
                    pendingFileName = fileName
                    pendingFileMimeType = mimeType
                    pendingFileData = data
                    showPasswordDialog = true
                    return
                }
            }

            // The limit is checked again because a picker result can arrive while the tile was
            // still shown. When the list is full, the file is dropped without any message.
            if (files.size < maxFiles) {
                // Matches the JPEG that compressImage writes, for example image/png becomes
                // image/jpeg. Other types keep the resolver's value.
                val actualMime = if (mimeType.startsWith("image/")) "image/jpeg" else mimeType
                onFilesChange(
                    files + QuestionnaireFileInfo(
                        id = UUID.randomUUID().toString(),
                        fileUri = uri,
                        fileName = fileName,
                        mimeType = actualMime,
                        data = data,
                    ),
                )
            }
        } catch (e: Exception) {
            // Files that cannot be read are ignored
        }
    }

    // The target URI is created and saved before launch, so the callback reads it from
    // cameraImageUri. When the user cancels, success is false and nothing is processed.
    val cameraLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture(),
    ) { success ->
        if (success) cameraImageUri?.let { processFile(it) }
    }

    val galleryLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri -> uri?.let { processFile(it) } }

    val documentLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri -> uri?.let { processFile(it) } }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
    ) {
        // Entries are removed by their random UUID. The same URI picked twice gives two entries
        // that are deleted separately.
        files.forEach { file ->
            FileRow(file, onDelete = {
                onFilesChange(files.filter { it.id != file.id })
            })
        }

        if (canAddMore) {
            // Tapping the dashed tile only opens the source sheet; picking starts from the sheet's
            // options.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(DiditDimensions.radiusMedium))
                    .clickable { showSourceSheet = true }
                    .dashedBorder(
                        ThemeManager.pillText.copy(alpha = 0.3f),
                        DiditDimensions.radiusMedium,
                    ),
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(DiditDimensions.spacingMD),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
                ) {
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .background(ThemeManager.surface2)
                            .padding(12.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.ic_document_upload),
                            contentDescription = null,
                            modifier = Modifier.size(36.dp),
                            tint = ThemeManager.pillText,
                        )
                    }
                    Column {
                        Text(
                            text = if (isImageType) stringResource(R.string.questionnaire_file_add_image)
                            else stringResource(R.string.questionnaire_file_add_file),
                            style = DiditTypography.body,
                            color = ThemeManager.primary,
                        )
                        Text(
                            text = stringResource(R.string.questionnaire_file_upload_subtitle),
                            style = DiditTypography.caption,
                            color = ThemeManager.pillText.copy(alpha = 0.7f),
                        )
                    }
                }
            }
            Text(
                text = if (isImageType) stringResource(R.string.questionnaire_file_allowed_image)
                else stringResource(R.string.questionnaire_file_allowed_all),
                style = DiditTypography.smallCaption,
                color = ThemeManager.surface1,
            )
        }
    }

    // Each option sets showSourceSheet to false before launching, so the sheet is gone when the
    // picker returns.
    if (showSourceSheet) {
        SdkBottomSheet(
            onDismiss = { showSourceSheet = false },
            containerColor = ThemeManager.background,
            scrimAlpha = 0.4f,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(DiditDimensions.spacingLG),
            ) {
                Text(
                    text = stringResource(R.string.questionnaire_file_select_source),
                    style = DiditTypography.headline,
                    color = ThemeManager.onBackground,
                    modifier = Modifier.padding(bottom = DiditDimensions.spacingMD),
                )
                // Camera and gallery are offered only for image questions; the document option
                // below is always shown.
                if (isImageType) {
                    Text(
                        text = stringResource(R.string.questionnaire_file_upload_camera),
                        style = DiditTypography.body,
                        color = ThemeManager.onBackground,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                showSourceSheet = false
                                // Points at a new cache file named by the current milliseconds;
                                // the camera app writes the photo there.
                                val uri = createTempImageUri(context)
                                cameraImageUri = uri
                                cameraLauncher.launch(uri)
                            }
                            .padding(vertical = DiditDimensions.spacingMD),
                    )
                    Text(
                        text = stringResource(R.string.questionnaire_file_upload_gallery),
                        style = DiditTypography.body,
                        color = ThemeManager.onBackground,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                showSourceSheet = false
                                galleryLauncher.launch(PickVisualMediaRequest())
                            }
                            .padding(vertical = DiditDimensions.spacingMD),
                    )
                }
                Text(
                    text = stringResource(R.string.questionnaire_file_upload_document),
                    style = DiditTypography.body,
                    color = ThemeManager.onBackground,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            showSourceSheet = false
                            // Image questions limit the document picker to images; other questions
                            // accept any type.
                            documentLauncher.launch(if (isImageType) "image/*" else "*/*")
                        }
                        .padding(vertical = DiditDimensions.spacingMD),
                )
                Spacer(modifier = Modifier.height(DiditDimensions.spacingLG))
            }
        }
    }

    // The password is not checked here. It is stored on the file entry exactly as typed, next to
    // the raw PDF bytes.
    if (showPasswordDialog) {
        SdkAlertDialog(
            onDismissRequest = { showPasswordDialog = false; passwordText = "" },
            title = { Text(stringResource(R.string.questionnaire_file_password_title)) },
            text = {
                Column {
                    Text(stringResource(R.string.questionnaire_file_password_message))
                    Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
                    OutlinedTextField(
                        value = passwordText,
                        onValueChange = { passwordText = it },
                        textStyle = DiditTypography.body.copy(color = ThemeManager.pillText),
                        placeholder = { Text(stringResource(R.string.questionnaire_file_password_placeholder)) },
                        singleLine = true,
                        shape = RoundedCornerShape(ThemeManager.radiusButton),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedContainerColor = ThemeManager.surface2,
                            unfocusedContainerColor = ThemeManager.surface2,
                            cursorColor = ThemeManager.pillText,
                            focusedBorderColor = ThemeManager.surface2,
                            unfocusedBorderColor = ThemeManager.surface2,
                        ),
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    showPasswordDialog = false
                    pendingFileData?.let { data ->
                        onFilesChange(
                            files + QuestionnaireFileInfo(
                                id = UUID.randomUUID().toString(),
                                fileUri = pendingFileUri ?: Uri.EMPTY,
                                fileName = pendingFileName,
                                mimeType = pendingFileMimeType,
                                data = data,
                                password = passwordText,
                            ),
                        )
                    }
                    passwordText = ""
                }) { Text(stringResource(R.string.pdf_unlock)) }
            },
            dismissButton = {
                TextButton(onClick = { showPasswordDialog = false; passwordText = "" }) {
                    Text(stringResource(R.string.questionnaire_cancel))
                }
            },
        )
    }
}

/**
 * Draws one selected file, with an image preview or a type icon, its name, its size and a remove
 * button.
 */
@Composable
private fun FileRow(file: QuestionnaireFileInfo, onDelete: () -> Unit) {
    // The category is worked out from both the MIME type and the file name.
    val category = FileTypeCategory.from(file.mimeType, file.fileName)

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(DiditDimensions.radiusMedium))
            .dashedBorder(ThemeManager.pillText.copy(alpha = 0.3f), DiditDimensions.radiusMedium)
            .padding(DiditDimensions.spacingMD),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(60.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(ThemeManager.surface2.copy(alpha = 0.7f)),
            contentAlignment = Alignment.Center,
        ) {
            if (category == FileTypeCategory.IMAGE) {
                // Coil loads the thumbnail from the original URI, not from the compressed bytes.
                AsyncImage(
                    model = file.fileUri,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .size(60.dp)
                        .clip(RoundedCornerShape(8.dp)),
                )
            } else {
                // Unspecified tint keeps the category icon's own colours.
                Icon(
                    painter = painterResource(category.iconResId),
                    contentDescription = null,
                    modifier = Modifier.size(42.dp),
                    tint = Color.Unspecified,
                )
            }
        }

        Spacer(modifier = Modifier.width(DiditDimensions.spacingMD))

        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = file.fileName,
                style = DiditTypography.caption,
                color = ThemeManager.primary,
                maxLines = 1,
            )
            // Shows the stored byte count, which for images is the size after compression.
            Text(
                text = formatFileSize(file.data.size.toLong()),
                style = DiditTypography.smallCaption,
                color = ThemeManager.secondary,
            )
        }

        Spacer(modifier = Modifier.width(DiditDimensions.spacingSM))

        IconButton(onClick = onDelete, modifier = Modifier.size(32.dp)) {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = stringResource(R.string.common_remove),
                tint = ThemeManager.secondary,
                modifier = Modifier.size(20.dp),
            )
        }
    }
}

/**
 * Shrinks an image to at most maxDim on each side and aims for targetKB. The first pass reads only
 * the dimensions. Example: 4000x3000 gives a ratio of max(2.08, 1.56, 1) = 2.08, so the sample
 * size is 2 and the decode is about 2000x1500. An exact scale to 1920x1440 follows. If the data
 * cannot be decoded, the original bytes are returned unchanged.
 */
private fun compressImage(data: ByteArray, targetKB: Int = 300, maxDim: Int = 1920): ByteArray {
    val boundsOpts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeByteArray(data, 0, data.size, boundsOpts)
    // The floor of 1 stops small images from being scaled up. If the bounds decode fails, outWidth
    // and outHeight are -1 and the ratio stays 1.
    val ratio = maxOf(
        boundsOpts.outWidth.toFloat() / maxDim,
        boundsOpts.outHeight.toFloat() / maxDim,
        1f,
    )
    // BitmapFactory treats inSampleSize as a power of two, so a ratio of 3 may still decode at
    // half size. That is why the exact scale step below is needed.
    val decodeOpts = BitmapFactory.Options().apply { inSampleSize = ratio.toInt().coerceAtLeast(1) }
    val decoded = BitmapFactory.decodeByteArray(data, 0, data.size, decodeOpts) ?: return data
    // The JPEG written below keeps no orientation tag, so a tagged photo's pixels are turned first.
    val bitmap = ImageProcessor.upright(decoded, ByteArrayInputStream(data))

    val scaled = if (bitmap.width > maxDim || bitmap.height > maxDim) {
        // The smaller factor keeps the aspect ratio. Example: 2000x1500 gives min(0.96, 1.28) =
        // 0.96, which is 1920x1440.
        val scale = minOf(maxDim.toFloat() / bitmap.width, maxDim.toFloat() / bitmap.height)
        val w = (bitmap.width * scale).toInt()
        val h = (bitmap.height * scale).toInt()
        Bitmap.createScaledBitmap(bitmap, w, h, true)
    } else {
        bitmap
    }

    // Quality starts at 85 and drops by 10 after each try while the result is over 300 KB. That
    // gives at most eight tries (85 down to 15); after the try at 15 the counter is 5 and the loop
    // stops, even if the target was not met.
    var quality = 85
    var bytes: ByteArray
    do {
        val out = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, quality, out)
        bytes = out.toByteArray()
        quality -= 10
    } while (bytes.size > targetKB * 1024 && quality > 10)

    // Each distinct bitmap is recycled exactly once. scaled is freed only if it is a new bitmap,
    // decoded only if upright returned a different one, and bitmap always.
    if (scaled !== bitmap) scaled.recycle()
    if (bitmap !== decoded) decoded.recycle()
    bitmap.recycle()
    return bytes
}

/**
 * Reads DISPLAY_NAME from the provider. It returns "file" when the query returns null, there is no
 * row, the column is missing or the value is null.
 */
private fun getFileName(context: Context, uri: Uri): String {
    context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
        val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        if (cursor.moveToFirst() && idx >= 0) return cursor.getString(idx) ?: "file"
    }
    return "file"
}

/**
 * The file is only named here, not created; the camera app fills it. getUriForFile throws unless a
 * FileProvider is registered under this authority with paths that cover cacheDir.
 */
internal fun createTempImageUri(context: Context): Uri {
    val file = File(context.cacheDir, "camera_${System.currentTimeMillis()}.jpg")
    return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
}

/**
 * Uses binary units with truncating division: 1536 gives "1 KB" and 1572864 gives "1.5 MB". The MB
 * figure is formatted in the default locale, so its decimal separator can vary.
 */
private fun formatFileSize(bytes: Long): String {
    if (bytes < 1024) return "$bytes B"
    if (bytes < 1024 * 1024) return "${bytes / 1024} KB"
    return "%.1f MB".format(bytes / (1024.0 * 1024.0))
}
