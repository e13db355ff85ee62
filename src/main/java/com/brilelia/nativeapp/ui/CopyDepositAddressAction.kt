/*
 * Copies the stored deposit address to the system clipboard as a plain-text clip labelled "Deposit
 * address".
 */
package com.brilelia.nativeapp.ui

import android.content.ClipData
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard

internal class CopyDepositAddressAction(
    private val clipboard: Clipboard,
    private val depositAddress: String,
) {
    /**
     * This must run in a coroutine because Clipboard.setClipEntry suspends.
     */
    suspend fun copy() {
        val clip = ClipData.newPlainText("Deposit address", depositAddress)
        clipboard.setClipEntry(ClipEntry(clip))
    }
}
