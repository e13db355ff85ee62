/*
 * Copies the reward's referral code to the clipboard as labelled plain text when invoked.
 */
package com.brilelia.nativeapp.ui

import android.content.ClipData

import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.Clipboard

import org.json.JSONObject

private class CopyReferralCodeAction(private val clipboard: Clipboard, private val reward: JSONObject) {
    /**
     * setClipEntry suspends, so this must run inside a coroutine; optString returns its default
     * instead of throwing when referralCode is absent.
     */
    suspend operator fun invoke() { clipboard.setClipEntry(ClipEntry(ClipData.newPlainText("Northwind referral code", reward.optString("referralCode")))) }
}
