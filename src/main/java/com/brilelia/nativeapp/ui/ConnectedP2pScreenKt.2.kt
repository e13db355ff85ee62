/*
 * Builds two private composables for a peer-to-peer merchant screen: a scrollable sheet body drawn
 * from P2pState and a confirmation message chosen by an action string. The sheet reads state.value
 * while building its items, so changes to busy, merchant or error redraw it, and its button calls
 * model.refresh(). ConfirmText has its own text for place, paid, release, support, cancel-appeal
 * and feedback, and shows the appeal reason for any other action.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brilelia.nativeapp.feature.services.P2pViewModel
import com.brilelia.nativeapp.ui.design.SolidCard
import com.brilelia.nativeapp.ui.design.StateBadge
import com.brilelia.nativeapp.ui.design.StatusNote
import com.brilelia.nativeapp.ui.design.gold
import com.brilelia.nativeapp.ui.design.muted
import org.json.JSONObject

// Bottom-sheet body listing the merchant profile, statistics, feedback and any error.
@Composable
private fun ModalSheetContent(state: State<P2pState>, model: P2pViewModel) { LazyColumn(Modifier.fillMaxWidth().heightIn(max = 600.dp), contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
// The header row is always the first item, and its badge text is fixed whatever the state holds.
item{Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.SpaceBetween,verticalAlignment=Alignment.CenterVertically){Column{Text("Peer-to-peer",style=MaterialTheme.typography.titleMedium);Text("Verified P2P trades",color=muted)};StateBadge("Backend ready")}}
// The loading line and the merchant details can both appear at once. The merchant JSON needs
// profile, stats and feedback objects, because getJSONObject throws when one is missing. Other
// fields fall back to opt defaults: 0 for counts, empty text for strings, and registerOn when
// dateTime is absent. Feedback keys use the array index, so entries that are not objects are
// skipped but still use up their index. For example, an array with a string at index 1 gives only
// the keys merchant-feedback-0 and merchant-feedback-2. A feedBackStatus of 1 counts as positive,
// and any other value, including a missing one, counts as negative.
if(state.value.busy)item{Text("Loading P2P state…",color=muted)}; state.value.merchant?.let{c->
val profile=c.getJSONObject("profile");val stats=c.getJSONObject("stats");val feedback=c.getJSONObject("feedback");item{Text(profile.optString("username").ifBlank{"Merchant"},style=MaterialTheme.typography.titleMedium);Text("Joined ${profile.optString("dateTime",profile.optString("registerOn"))}",color=muted)};item{Text("Total orders: ${stats.optInt("totaltradesCounts")} · Buy ${stats.optInt("totalbuyCounts")} · Sell ${stats.optInt("totalsellCounts")}");Text("30-day orders: ${stats.optInt("monthtradeCounts")} · Completed ${stats.optInt("completedordersCounts")}");Text("30-day completion: ${stats.optString("completionRate")}%",color=gold)};item{Text("Feedback: ${feedback.optInt("positiveCount")} positive · ${feedback.optInt("negativeCount")} negative")};feedback.optJSONArray("totalfeedback")?.let{a->for(i in 0 until a.length())a.optJSONObject(i)?.let{f->item(key="merchant-feedback-$i"){SolidCard{Text(if(f.optInt("feedBackStatus")==1)"Positive feedback" else "Negative feedback",color=gold);Text(f.optString("description"));Text(f.optString("createdDate"),color=muted)}}}}}
// Any error appears after the merchant content, so it shows below the data from the last load.
state.value.error?.let{item{StatusNote(it,true)}}
// remember(model) keeps the same click lambda across recompositions until the view model changes.
item{OutlinedButton(onClick=remember(model){{model.refresh()}}){Text("Connected P2P is available")}}}}

// Confirmation text for the pending action; unknown actions show the appeal message.
@Composable
private fun ConfirmText(action: String, side: MutableState<String>, asset: MutableState<String>, fiat: MutableState<String>, quote: MutableState<JSONObject?>, reference: MutableState<String>, appealReason: MutableState<String>, feedbackKind: MutableState<String>, feedbackText: MutableState<String>) { Text(if (action == "place") "${side.value} ${asset.value} crypto on ${fiat.value} at ${quote.value?.optString("price")}. Review the offer limits and payment window. The server locks the authoritative quote and escrow." else if (action == "paid") "Notify the platform that you sent payment using the selected method with reference ${reference.value} and the uploaded screenshot?" else if (action == "release") "Release the held crypto to the buyer? Confirm only after independently verifying receipt of payment." else if (action == "support") "Send this message to appeal support?\n${appealReason.value}" else if (action == "cancel-appeal") "Close your appeal? This removes its dispute hold and returns the order to its previous review step. It does not cancel the trade or release funds." else if (action == "feedback") "${feedbackKind.value} feedback for this completed trade:\n${feedbackText.value}" else appealReason.value) }
