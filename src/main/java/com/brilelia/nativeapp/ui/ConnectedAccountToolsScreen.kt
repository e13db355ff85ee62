/*
 * Two Compose screens run account tools through one shared AccountToolsViewModel: creating and
 * downloading CSV data exports, and closing the account with an emailed code. Each screen collects
 * the model's state with lifecycle awareness and calls a load on first composition. It then
 * renders notes, inputs and actions in a LazyColumn. Submitting actions are enabled only while
 * state is neither busy nor uncertain. Each final request goes through a confirmation AlertDialog
 * before the model is called, and an uncertain state shows a refresh action instead of a retry.
 */
package com.brilelia.nativeapp.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brilelia.nativeapp.feature.services.AccountToolsViewModel
import com.brilelia.nativeapp.ui.design.ChipTabs
import com.brilelia.nativeapp.ui.design.SolidCard
import com.brilelia.nativeapp.ui.design.StatusNote
import com.brilelia.nativeapp.ui.design.detailHeading
import com.brilelia.nativeapp.ui.design.muted
import java.time.LocalDate
import java.time.ZoneOffset

/**
 * Shows a form for a new export and a history list whose items can be saved as CSV through the
 * system document picker.
 */
@Composable fun ConnectedExportScreen(model: AccountToolsViewModel, onBack: () -> Unit) {
    val state by model.state.collectAsStateWithLifecycle()
    // Yesterday in UTC is computed once per composition lifetime and is the latest allowed end
    // date; the default range runs from maxDate minus 29 through maxDate, so it covers 30 days
    // inclusive.
    val maxDate = remember { LocalDate.now(ZoneOffset.UTC).minusDays(1) }
    var kind by rememberSaveable { mutableStateOf("transactions") }
    var from by rememberSaveable { mutableStateOf(maxDate.minusDays(29).toString()) }
    var to by rememberSaveable { mutableStateOf(maxDate.toString()) }; var tab by rememberSaveable { mutableStateOf("New export") }
    // downloadId is saveable because the picker result can arrive after the activity is recreated;
    // confirm uses plain remember, so an open dialog closes on recreation.
    var downloadId by rememberSaveable { mutableStateOf("") }; var confirm by remember { mutableStateOf(false) }
    // Saving happens only if the user picked a location (non-null uri) and a history item set an
    // id first.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
        if (uri != null && downloadId.isNotBlank()) model.saveExport(downloadId, uri)
    }
    LaunchedEffect(Unit) { model.refreshExports() }
    val canSubmit = !state.busy && !state.uncertain
    // Start must not follow the end, and the end must not pass yesterday (UTC).
    val datesAreValid = runCatching {
        val start = LocalDate.parse(from)
        val end = LocalDate.parse(to)
        !start.isAfter(end) && !end.isAfter(maxDate)
    }.getOrDefault(false)
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        detailHeading("Data export", onBack = onBack)
        item { JourneyActions(model::refreshExports, state.busy) }
        if (state.busy) item { CircularProgressIndicator() }
        state.error?.let { item { StatusNote(it, true) } }
        state.message?.let { item { StatusNote(it) } }
        if (state.uncertain) item {
            StatusNote("Request outcome is unknown. Review export history before creating another request.", true)
            TextButton(model::refreshExports) { Text("Refresh history") }
        }
        item { ChipTabs(listOf("New export", "History"), tab) { tab = it } }
        if (tab == "New export") {
            // The option value stays the raw kind; only the label changes, so "statement" shows as
            // "Ledger statement" and "transactions" as "Transactions".
            item { NativeChoice("Export type", kind, state.kinds.map { it to if (it == "statement") "Ledger statement" else it.replaceFirstChar { c -> c.uppercase() } }) { kind = it } }
            // take(10) caps input at the length of YYYY-MM-DD.
            item { AccountField("From (YYYY-MM-DD, UTC)", from, { from = it.take(10) }, "export-from") }
            item { AccountField("Through (YYYY-MM-DD, UTC)", to, { to = it.take(10) }, "export-to") }
            item { Text("Dates are in UTC.", color = muted) }
            item {
                // The kind check stops a saved default like "transactions" from being submitted
                // when the model does not offer it.
                Button({ confirm = true }, enabled = canSubmit && datesAreValid && kind in state.kinds) { Text("Create export") }
            }
        } else {
            if (state.exports.isEmpty() && !state.busy) item { Text("No exports yet.", color = muted) }
            // Missing fields fall back to defaults here, but getString on the next line needs both
            // id and kind to be present.
            items(state.exports) { exp -> SolidCard { Text("${exp.optString("kind")} · ${exp.optInt("rowCount")} records"); Text("${exp.optString("fromDate")} → ${exp.optString("toDate")} (end exclusive)", color = muted); Text("Expires ${exp.optString("expiresAt")}", color = muted)
                // downloadId is assigned before launching so that the result callback reads this
                // item's id; the suggested file name uses the first 8 characters of that id.
                OutlinedButton({ downloadId = exp.getString("id"); launcher.launch("gabbar-${exp.getString("kind")}-${downloadId.take(8)}.csv") }, enabled = !state.busy) { Text("Download CSV") } } }
        }
    }
    // The confirm button checks canSubmit again because state may become busy or uncertain while
    // the dialog is open, and the dialog closes before the request starts.
    if (confirm) AlertDialog(onDismissRequest = { confirm = false }, confirmButton = { TextButton({ confirm = false; model.createExport(kind, from, to) }, enabled = canSubmit) { Text("Export") } }, dismissButton = { TextButton({ confirm = false }) { Text("Cancel") } }, title = { Text("Create export?") }, text = { Text("Export your $kind records for $from through $to (UTC)? The saved CSV contains private account data.") })
}

/**
 * Shows closure in two steps: request an email code after eligibility passes, then submit that
 * code.
 */
@Composable fun ConnectedClosureScreen(model: AccountToolsViewModel, onBack: () -> Unit) {
    val state by model.state.collectAsStateWithLifecycle(); var reason by rememberSaveable { mutableStateOf("") }; var code by rememberSaveable { mutableStateOf("") }
    // acknowledged is not saveable, so the checkbox must be ticked again after recreation.
    var acknowledged by remember { mutableStateOf(false) }; var confirm by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { model.eligibility() }
    val canClose = !state.busy && !state.uncertain
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        detailHeading("Close account", onBack = onBack); item { Text("Closing your account revokes access to it.", color = muted) }
        item { JourneyActions(model::eligibility, state.busy) }
        if (state.busy) item { CircularProgressIndicator() }
        state.error?.let { item { StatusNote(it, true) } }
        state.message?.let { item { StatusNote(it) } }
        // Each blocker from the eligibility check is shown as an error note.
        items(state.blockers) { StatusNote(it, true) }
        if (state.uncertain) item {
            StatusNote("Closure request outcome is unknown. Refresh requirements before another request.", true)
            TextButton(model::eligibility) { Text("Refresh requirements") }
        }
        item { NativeChoice("Reason", reason, listOf("No longer want to use this account", "Merge multiple account", "Others").map { it to it }) { reason = it } }
        item { Row { Checkbox(acknowledged, { acknowledged = it }); Text("I understand access will be revoked and retained financial history will remain.", Modifier.weight(1f)) } }
        // A code can be sent only when eligible, with a reason chosen and the checkbox ticked;
        // once challenged, the same button requests a fresh code.
        item { Button({ model.closureCode(reason) }, enabled = canClose && state.eligible && reason.isNotBlank() && acknowledged) {
            Text(if (state.challenged) "Request new code" else "Send verification code") } }
        // Only digits are kept, at most six, so pasting "12-34 56" yields "123456".
        if (state.challenged) { item { AccountField("Email verification code", code, { code = it.filter(Char::isDigit).take(6) }, "closure-code", keyboardType = KeyboardType.Number)
            Text("Expires ${state.expires}", color = muted) }
            // The close action needs exactly six digits and the acknowledgement still ticked.
            item { Button({ confirm = true }, enabled = canClose && acknowledged && code.length == 6) { Text("Close account") } } }
    }
    // The close request is sent only from this dialog, which checks canClose once more.
    if (confirm) AlertDialog(onDismissRequest = { confirm = false }, confirmButton = { TextButton({ confirm = false; model.close(code) }, enabled = canClose) { Text("Close account") } }, dismissButton = { TextButton({ confirm = false }) { Text("Cancel") } }, title = { Text("Close account?") }, text = { Text("This request cannot be undone.") })
}
