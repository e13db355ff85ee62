/*
 * Copies the stored deposit memo to the clipboard as a plain-text clip labelled "Deposit memo".
 */
package com.brilelia.nativeapp.ui

import android.content.ClipData
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard

internal class CopyDepositMemoAction(
    private val clipboard: Clipboard,
    private val memo: String,
) {
    /**
     * This must run in a coroutine because setClipEntry suspends.
     */
    suspend fun copy() {
        val clip = ClipData.newPlainText("Deposit memo", memo)
        clipboard.setClipEntry(ClipEntry(clip))
    }
}
