/*
 * Captures the active group, coordinator, coroutine scope, context and six Compose state holders,
 * and forwards them all to doUpload whenever this () -> Unit is invoked. It does no work of its
 * own.
 */
package me.didit.sdk.features.kyb.ui

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import me.didit.sdk.features.document.components.FileTypeCategory
import me.didit.sdk.features.kyb.KybCoordinator

internal class UploadAction(
    private val activeGroup: String?,
    private val coordinator: KybCoordinator,
    private val scope: CoroutineScope,
    private val selectedFileData: MutableState<ByteArray?>,
    private val selectedMimeType: MutableState<String?>,
    private val localUploadError: MutableState<String?>,
    private val context: Context,
    private val completedGroups: MutableState<Set<String>>,
    private val selectedFileType: MutableState<FileTypeCategory?>,
    private val selectedImage: MutableState<Bitmap?>,
) : () -> Unit {
    override fun invoke() {
        // Arguments pass in constructor order. Keep this order matched to doUpload's parameters
        // when adding or moving one.
        doUpload(
            activeGroup,
            coordinator,
            scope,
            selectedFileData,
            selectedMimeType,
            localUploadError,
            context,
            completedGroups,
            selectedFileType,
            selectedImage,
        )
    }
}
