/*
 * Builds a QuestionnaireFileInfo from the pending state, appends it to the files list captured at
 * construction and passes the new list to onFilesChange. Afterwards it always closes the dialog
 * and clears the password, whether or not a file was pending.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.UUID
import me.didit.sdk.models.session.QuestionnaireFileInfo

internal class SubmitPendingFileAction(
    private val pendingFileData: MutableState<ByteArray?>,
    private val onFilesChange: (List<QuestionnaireFileInfo>) -> Unit,
    private val files: List<QuestionnaireFileInfo>,
    private val pendingFileUri: MutableState<Uri?>,
    private val pendingFileName: MutableState<String>,
    private val pendingFileMimeType: MutableState<String>,
    private val passwordText: MutableState<String>,
    private val showPasswordDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        val data = pendingFileData.value
        if (data != null) {
            // Each entry gets a random UUID string as its id, a null URI falls back to Uri.EMPTY,
            // and the typed password is stored with the file.
            onFilesChange(files + QuestionnaireFileInfo(
                UUID.randomUUID().toString(),
                pendingFileUri.value ?: Uri.EMPTY,
                pendingFileName.value,
                pendingFileMimeType.value,
                data,
                passwordText.value
            ))
        }
        // The pending fields are not reset here, so they hold their values until the next
        // selection overwrites them.
        showPasswordDialog.value = false
        passwordText.value = ""
    }
}
