/*
 * Renders a Compose screen that reads five state flows from the P2pViewModel, keeps every form
 * input in local remembered state, and hands those inputs back to the model through its results,
 * loadMore, feedback, place and action calls. The list shows, in order, a header, a loading bar,
 * an error line, the filter fields, an action row shown only when the state is Ready, the selected
 * application as raw JSON, and the result rows. The nativeAction value drives a dialog drawn above
 * the list. p2pStatus turns numeric status codes into row labels.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brilelia.nativeapp.feature.services.P2pState
import com.brilelia.nativeapp.feature.services.P2pViewModel
import org.json.JSONObject

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConnectedP2pScreen(
    model: P2pViewModel,
    onBack: () -> Unit,
    onOpenSettings: () -> Unit = {},
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, and each
    // new value recomposes this screen.
    val state by model.state.collectAsStateWithLifecycle()
    val loading by model.loading.collectAsStateWithLifecycle()
    val error by model.error.collectAsStateWithLifecycle()
    val results by model.results.collectAsStateWithLifecycle()
    val locations by model.locations.collectAsStateWithLifecycle()
    // These values live in remember, so they survive recomposition but are reset when the screen
    // leaves composition or the configuration changes.
    var startDate by remember { mutableStateOf("") }
    var endDate by remember { mutableStateOf("") }
    var location1 by remember { mutableStateOf("") }
    var cursor by remember { mutableStateOf("") }
    var location2 by remember { mutableStateOf("") }
    // A null value hides the Selected Application section and lets the Date button and the "active
    // locations" hint appear. When it is set, its "id" supplies the appId for the dialog actions.
    var selected by remember { mutableStateOf<JSONObject?>(null) }
    var reference by remember { mutableStateOf("") }
    var location3 by remember { mutableStateOf("") }
    // The amount is kept as raw text and passed to model.action unparsed, so "0" is only the
    // starting input.
    var amount by remember { mutableStateOf("0") }
    // A null value hides the dialog. "feedback" and "place" pick their own forms, and any other
    // string is sent as the action name to model.action and is also used as the dialog title.
    var nativeAction by remember { mutableStateOf<String?>(null) }
    var search by remember { mutableStateOf("") }
    var preference by remember { mutableStateOf("") }
    var feedbackContent by remember { mutableStateOf("") }
    var feedbackRate by remember { mutableStateOf("") }

    // optString returns "" for a missing key and orEmpty covers a null selection, so with nothing
    // selected the feedback and action calls receive an empty appId. For example, {"id":"42"}
    // gives "42".
    nativeAction?.let { pending ->
        val appId = selected?.optString("id").orEmpty()
        // Dismissing clears only nativeAction. The typed values live outside the dialog, so
        // reopening it shows the previous input.
        AlertDialog(
            onDismissRequest = { nativeAction = null },
            title = {
                Text(
                    when (pending) {
                        "feedback" -> "Feedback"
                        "place" -> "Place Request"
                        else -> pending
                    },
                )
            },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // Any pending value other than the two named ones falls through to the
                    // reference, amount and preference form.
                    when (pending) {
                        "feedback" -> {
                            TextField(feedbackContent, { feedbackContent = it }, Modifier.fillMaxWidth(), singleLine = true, placeholder = { Text("Feedback") })
                            TextField(feedbackRate, { feedbackRate = it }, Modifier.fillMaxWidth(), singleLine = true, placeholder = { Text("Rating") })
                        }
                        "place" -> {
                            // The three location fields share one placeholder and are told apart
                            // only by position. They are passed to model.place as location1,
                            // location2 and location3 in that order.
                            TextField(
                                value = location1,
                                onValueChange = { location1 = it },
                                modifier = Modifier.fillMaxWidth(),
                                singleLine = true,
                                placeholder = { Text("Location") },
                            )
                            TextField(
                                value = location2,
                                onValueChange = { location2 = it },
                                modifier = Modifier.fillMaxWidth(),
                                singleLine = true,
                                placeholder = { Text("Location") },
                            )
                            TextField(
                                value = location3,
                                onValueChange = { location3 = it },
                                modifier = Modifier.fillMaxWidth(),
                                singleLine = true,
                                placeholder = { Text("Location") },
                            )
                        }
                        else -> {
                            // These three fields feed model.action in the same order as its
                            // trailing arguments.
                            TextField(reference, { reference = it }, Modifier.fillMaxWidth(), singleLine = true, placeholder = { Text("Reference") })
                            TextField(amount, { amount = it }, Modifier.fillMaxWidth(), singleLine = true, placeholder = { Text("Amount") })
                            TextField(preference, { preference = it }, Modifier.fillMaxWidth(), singleLine = true, placeholder = { Text("Preference") })
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        nativeAction = null
                        when (pending) {
                            "feedback" -> model.feedback(appId, feedbackContent, feedbackRate)
                            "place" -> {
                                // Placing needs a selected application; without one the click only closes the dialog.
                                selected?.let { model.place(it, location1, location2, location3) }
                            }
                            else -> model.action(pending, appId, reference, amount, preference)
                        }
                    },
                    enabled = !loading,
                ) { Text("Done") }
            },
        )
    }

    // The Scaffold has no bars, so its padding is applied first and the fixed 16dp margin is added
    // inside it.
    Scaffold { padding ->
        LazyColumn(
            modifier = Modifier.padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item { Text("Places P2P API", style = MaterialTheme.typography.headlineSmall) }
            if (loading) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
            // An error is shown only when it is not blank, so an empty error string means there is
            // no error.
            error.takeIf { it.isNotBlank() }?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
            // All four filter fields and the Load row share one item, so they scroll as a single
            // block.
            item {
                TextField(startDate, { startDate = it }, Modifier.fillMaxWidth(), label = { Text("Start") }, singleLine = true)
                TextField(endDate, { endDate = it }, Modifier.fillMaxWidth(), label = { Text("End") }, singleLine = true)
                TextField(search, { search = it }, Modifier.fillMaxWidth(), label = { Text("Search") }, singleLine = true)
                TextField(cursor, { cursor = it }, Modifier.fillMaxWidth(), label = { Text("Cursor") }, singleLine = true)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Load sends the cursor typed by the user with date set to false.
                    TextButton({ model.results(ORDERS, startDate, endDate, cursor = cursor, search = search, date = false) }) { Text("Load") }
                    if (state is P2pState.Ready) {
                        // Themes clears the selection and requests from an empty cursor. It leaves
                        // the Cursor field's text unchanged, so a later Load or Refresh reuses
                        // that text.
                        TextButton({ selected = null; model.results(ORDERS, startDate, endDate, cursor = "", search = search, date = false) }) { Text("Themes") }
                    }
                }
                HorizontalDivider()
            }
            // The Themes actions exist only in the Ready state, so the Date, Next, Feedback and
            // Place buttons are unreachable in any other state.
            if (state is P2pState.Ready) {
                item {
                    Text("Themes", style = MaterialTheme.typography.titleMedium)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Date is the only request here with date set to true, and it always
                        // starts from an empty cursor.
                        if (selected == null) TextButton({ model.results(ORDERS, startDate, endDate, cursor = "", search = search, date = true) }) { Text("Date") }
                        TextButton({ model.results(ORDERS, startDate, endDate, cursor = cursor, search = search, date = false) }) { Text("Refresh") }
                        // Next calls loadMore without the cursor field, unlike Load and Refresh,
                        // which pass it explicitly.
                        TextButton({ model.loadMore(ORDERS, startDate, endDate, search, false) }) { Text("Next") }
                        // These buttons only open the dialog. The model is called when Done is
                        // pressed.
                        TextButton({ nativeAction = "feedback" }) { Text("Feedback") }
                        TextButton({ nativeAction = "place" }) { Text("Place") }
                    }
                    HorizontalDivider()
                }
            }
            selected?.let { app ->
                item {
                    Text("Selected Application", style = MaterialTheme.typography.titleMedium)
                    // JSONObject.toString prints the whole object as compact JSON on one line.
                    Text(app.toString(), Modifier.fillMaxWidth().padding(top = 6.dp), style = MaterialTheme.typography.bodyMedium)
                    HorizontalDivider()
                }
            }
            // When results are empty but a load is running, the else branch adds no rows, so only
            // the progress bar signals activity.
            if (results.isEmpty() && !loading) {
                item { Text("No data.") }
            } else {
                // Rows are keyed by index. Lazy list keys must be unique, so duplicate index
                // values in results would make the list throw.
                items(results, key = { it.index }) { item ->
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 8.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The weight gives this column all remaining width, which pins the status
                        // label to the row's end.
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text("#${item.id}", style = MaterialTheme.typography.bodyMedium)
                            Text(item.amount, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            // locations is looked up by the row's applicationId. The hint appears
                            // only for a present key while nothing is selected.
                            if (locations.containsKey(item.applicationId) && selected == null) Text("active locations", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        Text(p2pStatus(item.status), Modifier.padding(start = 12.dp), style = MaterialTheme.typography.labelSmall)
                    }
                    HorizontalDivider()
                }
            }
        }
    }
}

/**
 * Codes 1 to 3 get fixed labels, and any other value is shown with its number, so 7 becomes
 * "Status 7".
 */
private fun p2pStatus(value: Int): String = when (value) {
    1 -> "Completed"
    2 -> "Cancelled"
    3 -> "In progress"
    else -> "Status $value"
}
