/*
 * Builds the buttons and appeal details shown on a P2P order screen. Most buttons do not call the
 * view model. They write an action name such as "paid" or "appeal" into a MutableState string
 * supplied by the caller, using setActionValue. Only chatAction calls P2pViewModel.action
 * directly. Each button is enabled only when the caller's enabled flag is set and the related
 * input checks pass, read through helpers such as amountText, trackingCode and appealText.
 */
package com.brilelia.nativeapp.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brilelia.nativeapp.feature.services.P2pState
import com.brilelia.nativeapp.feature.services.P2pViewModel
import com.brilelia.nativeapp.ui.design.gold
import org.json.JSONObject

// Items of the ConnectedP2pScreen list: the payment proof upload, the paid and release actions,
// the chat action, the appeal buttons and the appeal details.
@Composable
private fun LazyItemScope.uploadProofItem(launcher: ManagedActivityResultLauncher<Array<String>, Uri?>, enabled: Boolean, state: State<P2pState>) = OutlinedButton({ launcher.launch(arrayOf("image/png", "image/jpeg")) }, enabled = enabled) { Text(if (p2pState(state).proof == null) "Upload payment screenshot" else "Replace payment screenshot") }
/**
 * Needs a non-blank amount, a proof already in the P2pState and a tracking code of exactly 12
 * characters. A 3-character code such as "ABC" keeps the button disabled.
 */
@Composable
private fun LazyItemScope.confirmPaidItem(enabled: Boolean, state3: MutableState<String>, amountValue: MutableState<String>, trackingValue: MutableState<String>, state: State<P2pState>) = Button({ setActionValue(state3, "paid") }, enabled = enabled && amountText(amountValue).isNotBlank() && trackingCode(trackingValue).length == 12 && p2pState(state).proof != null) { Text("Confirm payment sent", fontWeight = FontWeight.Bold) }
/**
 * Release also requires the confirmation checkbox state held in the boolean MutableState.
 */
@Composable
private fun LazyItemScope.releaseItem(enabled: Boolean, state2: MutableState<String>, state: MutableState<Boolean>) = Button({ setActionValue(state2, "release") }, enabled = enabled && confirmChecked(state)) { Text("Confirm payment received and release", fontWeight = FontWeight.Bold, color = Color.White) }
/**
 * The chat message is read through appealText, so chat and appeal share the same text field.
 */
private fun chatAction(model: P2pViewModel, id: String?, state: MutableState<String>) = model.action("chat", id, text = appealText(state))
/**
 * Cancel appears only in mode 1 and needs any non-blank text. Appeal needs at least 10 characters
 * after trimming, so "  too short" gives 9 and stays disabled.
 */
@Composable
private fun LazyItemScope.appealButtons(mode: Int, enabled: Boolean, state: MutableState<String>, state2: MutableState<String>) = Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { if (mode == 1) OutlinedButton({ setActionValue(state, "cancel") }, enabled = enabled && appealText(state2).isNotBlank()) { Text("Cancel order") }; OutlinedButton({ setActionValue(state, "appeal") }, enabled = enabled && appealText(state2).trim().length >= 10) { Text("Appeal dispute") } }
/**
 * Status 1 shows as Open. Support request lines are skipped when missing or blank, and history
 * messages from the current user are labelled "You". Only the appeal's owner can cancel it while
 * it is open. Support comments need mode 3, an open appeal and non-blank text.
 */
@Composable
private fun ColumnScope.appealDetails(appeal: JSONObject, enabled: Boolean, v: Boolean, mode: Int, state: State<P2pState>, state2: MutableState<String>, state3: MutableState<String>) { Text("Appeal #${appeal.optString("appealCode")} · ${if (appeal.optInt("status") == 1) "Open" else "Closed"}", color = gold); Text(appeal.optString("reason")); listOf("helpbuyer" to "Buyer support request", "helpseller" to "Seller support request").forEach { (key, label) -> appeal.optJSONObject(key)?.optString("description")?.takeIf(String::isNotBlank)?.let { Text("$label: $it") } }; appeal.optJSONArray("appealHistory")?.let { messages -> for (index in 0 until messages.length()) messages.optJSONObject(index)?.let { message -> Text("${if (message.optString("userId") == p2pState(state).userId) "You" else "Participant / support"}: ${message.optString("description")}") } }; if (enabled && appeal.optInt("status") == 1 && appeal.optString("userId") == p2pState(state).userId) OutlinedButton({ setActionValue(state2, "cancel-appeal") }, enabled = v) { Text("Cancel appeal") }; if (enabled && mode == 3 && appeal.optInt("status") == 1) OutlinedButton({ setActionValue(state2, "support") }, enabled = v && appealText(state3).isNotBlank()) { Text("Add support comment") } }
