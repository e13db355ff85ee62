/*
 * Builds a feedback screen with two tabs. One collects a 0–10 recommendation rating, a comment and
 * an optional PNG or JPEG screenshot; the other lists past submissions. The view model's state
 * flow drives what is shown, and user actions go back to it through refresh, upload, removeProof,
 * reviewed and submit. Submitting takes two steps: the review button only opens a confirmation
 * dialog, and the dialog's confirm button sends the rating and comment.
 */
package com.brilelia.nativeapp.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brilelia.nativeapp.feature.services.FeedbackViewModel
import com.brilelia.nativeapp.ui.design.ChipTabs
import com.brilelia.nativeapp.ui.design.Muted
import com.brilelia.nativeapp.ui.design.SolidCard
import com.brilelia.nativeapp.ui.design.StatusNote
import com.brilelia.nativeapp.ui.design.detailHeading

@Composable
fun ConnectedFeedbackScreen(model: FeedbackViewModel, onBack: () -> Unit) {
    // Collection follows the lifecycle, so state updates pause while the screen is not at least
    // started.
    val state by model.state.collectAsStateWithLifecycle()
    // The tab value must match the ChipTabs labels exactly, because the branch below compares it
    // with "Feedback".
    var tab by rememberSaveable { mutableStateOf("Feedback") }
    // The rating is kept as text; an empty string means no choice yet and fails the submit check.
    var rating by rememberSaveable { mutableStateOf("") }
    var comment by rememberSaveable { mutableStateOf("") }
    // This flag uses plain remember rather than rememberSaveable, so an open dialog does not come
    // back after the activity is recreated.
    var showConfirm by remember { mutableStateOf(false) }
    // A cancelled picker returns null, which leaves any current proof unchanged.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) model.upload(uri)
    }
    // A Unit key runs the refresh once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { model.refresh() }
    // While an earlier request's outcome is unknown, this flag disables attach, remove, review and
    // confirm, which blocks duplicate submissions.
    val canSubmit = !state.busy && !state.uncertain
    LazyColumn(Modifier, contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        detailHeading("Your feedback", onBack = onBack)
        item { ChipTabs(listOf("Feedback", "Submissions"), tab) { tab = it } }
        if (state.busy) item { Loading() }
        state.error?.let { item { StatusNote(it, true) } }
        state.message?.let { item { StatusNote(it) } }
        if (state.uncertain) {
            item {
                StatusNote("Request outcome is unknown. Review your feedback history before submitting again.", true)
                // Until model.reviewed clears the uncertain state, every submit control stays
                // disabled.
                TextButton(onClick = model::reviewed, content = ComposableSingletonsConnectedFeedbackScreen.reviewedFeedbackLabel)
            }
        }
        if (tab == "Feedback") {
            item(content = ComposableSingletonsConnectedFeedbackScreen.recommendationQuestion)
            item {
                NativeChoice(
                    label = "Recommendation rating",
                    value = rating,
                    options = (0..10).map {
                        it.toString() to "$it / 10"
                    },
                ) { rating = it }
            }
            item {
                OutlinedTextField(
                    value = comment,
                    onValueChange = { comment = it.take(500) },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 140.dp),
                    placeholder = { Text("Comments") },
                    supportingText = { Text("${comment.length} / 500") },
                )
            }
            item {
                Row(Modifier, Arrangement.Start, Alignment.Top) {
                    OutlinedButton(onClick = { picker.launch(arrayOf("image/png", "image/jpeg")) }, enabled = canSubmit) {
                        Text(if (state.proof == null) "Attach screenshot" else "Replace screenshot")
                    }
                    if (state.proof != null) TextButton(onClick = model::removeProof, enabled = canSubmit, content = ComposableSingletonsConnectedFeedbackScreen.removeLabel)
                }
            }
            item {
                // Submitting needs a rating between 0 and 10
                Button(onClick = { showConfirm = true }, enabled = canSubmit && rating.toIntOrNull()?.let { it in 0..10 } == true, content = ComposableSingletonsConnectedFeedbackScreen.reviewFeedbackLabel)
            }
        } else {
            item { JourneyActions(onRefresh = model::refresh, busy = state.busy) }
            // The empty message waits until loading finishes, so it does not appear before the
            // history arrives.
            if (state.history.isEmpty() && !state.busy) item { EmptyArt("No feedback yet", "When you submit a rating it appears here.", EmptyArtKind.Empty) }
            for (row in state.history) {
                item {
                    SolidCard {
                        Text("${row.optInt("rating")} / 10 · ${row.optString("reference")}")
                        Text(row.optString("comment"))
                        Text("${row.optString("status")} · ${row.optString("created")}", color = Muted)
                        // The note appears only when the attachment field has non-blank text.
                        if (row.optString("attachment").isNotBlank()) Text("Screenshot attached", color = Muted)
                    }
                }
            }
        }
    }
    // The confirm button checks canSubmit again because the state may change while the dialog is
    // open. toInt depends on the review button having been enabled only for a parsable rating.
    if (showConfirm) AlertDialog(
        onDismissRequest = { showConfirm = false },
        confirmButton = {
            TextButton(onClick = {
                showConfirm = false
                model.submit(rating.toInt(), comment)
            }, enabled = canSubmit, content = ComposableSingletonsConnectedFeedbackScreen.submitLabel)
        },
        dismissButton = { TextButton(onClick = { showConfirm = false }, content = ComposableSingletonsConnectedFeedbackScreen.backLabel) },
        title = { Text("Submit feedback?") },
        text = { Text("Send your $rating / 10 rating, comments and any attached screenshot?") },
    )
}
