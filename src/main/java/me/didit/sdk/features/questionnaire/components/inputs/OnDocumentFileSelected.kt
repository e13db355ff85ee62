/*
 * Copies the chosen file's URI, name, MIME type and bytes into pending state and shows the
 * password dialog; the body matches the camera and gallery handlers line for line.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import android.net.Uri
import androidx.compose.runtime.MutableState

internal class OnDocumentFileSelected(
    private val pendingFileUri: MutableState<Uri?>,
    private val pendingFileName: MutableState<String>,
    private val pendingFileMimeType: MutableState<String>,
    private val pendingFileData: MutableState<ByteArray?>,
    private val showPasswordDialog: MutableState<Boolean>
) : (Boolean, Uri, String, String, ByteArray) -> Unit {
    /**
     * Whatever the success value, each call replaces any earlier pending file, since all four
     * fields are overwritten before the dialog is shown.
     */
    override fun invoke(success: Boolean, fUri: Uri, fName: String, fMime: String, fData: ByteArray) {
        pendingFileUri.value = fUri
        pendingFileName.value = fName
        pendingFileMimeType.value = fMime
        pendingFileData.value = fData
        showPasswordDialog.value = true
    }
}
