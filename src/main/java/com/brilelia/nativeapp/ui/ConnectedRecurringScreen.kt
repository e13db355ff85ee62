/*
 * Shows recurring purchase plans from a RecurringViewModel in one LazyColumn, switching between a
 * create form and two tabs, Plans and History, whose entries are JSONObjects read with opt
 * accessors. Form fields live in saveable local state; the view model supplies pairs, plans,
 * history, timezone and request status. Every write, whether create, pause, resume or cancel, is
 * first stored in pendingAction and reaches the model only when the confirmation dialog is
 * confirmed. Submit buttons are disabled while the model reports busy or uncertain, and a refresh
 * runs once when the screen enters composition.
 */
package com.brilelia.nativeapp.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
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
import com.brilelia.nativeapp.feature.preview.decimalInput
import com.brilelia.nativeapp.feature.services.RecurringViewModel
import com.brilelia.nativeapp.ui.design.ChipTabs
import com.brilelia.nativeapp.ui.design.SolidCard
import com.brilelia.nativeapp.ui.design.StatusNote
import com.brilelia.nativeapp.ui.design.detailHeading
import com.brilelia.nativeapp.ui.design.muted
import org.json.JSONObject

/** Lists, creates and updates recurring purchase plans and shows their history. */
@Composable
fun ConnectedRecurringScreen(model: RecurringViewModel, onBack: () -> Unit) {
    // Collection pauses while the lifecycle is below STARTED, so state can lag until the screen is
    // visible again.
    val state by model.state.collectAsStateWithLifecycle()
    // Form fields use rememberSaveable so an unfinished form survives configuration changes;
    // choices are kept as strings because the choice lists match options by string key.
    var creating by rememberSaveable { mutableStateOf(false) }
    var selectedTab by rememberSaveable { mutableStateOf("Plans") }
    var selectedPairId by rememberSaveable { mutableStateOf("") }
    var amount by rememberSaveable { mutableStateOf("") }
    var frequency by rememberSaveable { mutableStateOf("DAILY") }
    var dayValue by rememberSaveable { mutableStateOf("1") }
    var hour by rememberSaveable { mutableStateOf("0") }
    // The first value is "create" or a target plan status, and the second is the plan id, which is
    // empty for create; plain remember means an open dialog is not restored after recreation.
    var pendingAction by remember { mutableStateOf<Pair<String, String>?>(null) }
    // Only enabled while the form is open, so otherwise system back falls through to outer
    // handlers.
    BackHandler(enabled = creating) { creating = false }
    // A new message means a request finished, so the create form closes. The effect is keyed on
    // the message text, so an identical message repeated later does not close the form again.
    // The last message seen is saved, so a recreated screen does not treat it as new.
    var seenMessage by rememberSaveable { mutableStateOf(state.message) }
    LaunchedEffect(state.message) {
        if (state.message != null && state.message != seenMessage) creating = false
        seenMessage = state.message
    }
    // Keyed on Unit, so it runs once per entry into composition and not on every recomposition.
    LaunchedEffect(Unit) { model.refresh() }
    // Null while no pair is chosen, since the id starts empty, or when a refresh no longer lists
    // the chosen id; a null pair keeps Create disabled.
    val selectedPair: JSONObject? = state.pairs.firstOrNull { it.optString("id") == selectedPairId }
    val notPending = !state.busy && !state.uncertain
    LazyColumn(
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The heading's back action mirrors the BackHandler, first closing the form and only then
        // leaving the screen.
        detailHeading(if (creating) "New recurring purchase" else "Recurring purchases", onBack = { if (creating) creating = false else onBack() })
        item { JourneyActions(model::refresh, state.busy) }
        if (!creating) {
            item { ChipTabs(listOf("Plans", "History"), selectedTab) { selectedTab = it } }
        }
        if (state.busy) item { StatusNote("The exchange request is in progress.") }
        state.error?.let { item { StatusNote(it, true) } }
        state.message?.let { item { StatusNote(it) } }
        if (state.uncertain) {
            item {
                StatusNote("The request outcome is unknown. Refresh and review your plans before submitting again.", true)
                // Calls reviewed before refresh, in that order, so the follow-up load starts after
                // the model is told the user acknowledged the unknown outcome.
                TextButton(onClick = { model.reviewed(); model.refresh() }, content = { Text("Refresh") })
            }
        }
        if (creating) {
            item {
                // Options are keyed by pair id and labelled with underscores turned into slashes,
                // so "BTC_USD" displays as "BTC/USD".
                NativeChoice("Pair", selectedPairId, state.pairs.map { it.getString("id") to it.optString("pair").replace('_', '/') }) { selectedPairId = it }
            }
            item {
                // The text after the last underscore names the spend currency, so pair "BTC_USD"
                // gives "Amount to spend (USD)"; with no pair, or an empty suffix, the plain label
                // is used.
                AccountField(
                    selectedPair?.optString("pair")?.substringAfterLast('_')?.takeIf { it.isNotBlank() }?.let { "Amount to spend ($it)" }
                        ?: "Amount to spend",
                    amount,
                    { amount = decimalInput(it) },
                    tag = "recurring-amount",
                    keyboardType = KeyboardType.Decimal,
                )
            }
            item {
                NativeChoice(
                    "Frequency",
                    frequency,
                    listOf("DAILY" to "Daily", "WEEKLY" to "Weekly", "BI_WEEKLY" to "Every two weeks", "MONTHLY" to "Monthly"),
                ) {
                    // The day is reset on every frequency change so a value from one list is not
                    // carried into another, for example day "31" into the weekday list, whose keys
                    // run only 0 to 6.
                    frequency = it
                    dayValue = "1"
                }
            }
            if (frequency == "WEEKLY" || frequency == "BI_WEEKLY") item {
                // Keys are indexes starting with Sunday as "0", so the reset value "1" selects
                // Monday.
                NativeChoice("Weekday", dayValue, listOf("Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday").mapIndexed { index, name -> index.toString() to name }, onChange = { dayValue = it })
            }
            if (frequency == "MONTHLY") item {
                NativeChoice("Day of month", dayValue, (1..31).map { it.toString() to it.toString() }, onChange = { dayValue = it })
            }
            item {
                // Keys run "0" to "23" with labels such as "07:00".
                NativeChoice("Hour", hour, (0..23).map { it.toString() to "%02d:00".format(it) }, onChange = { hour = it })
            }
            item {
                Text(
                    "Schedule timezone: ${state.timezone.ifBlank { "Loading timezone" }}. Month-end dates use the last available day. Funds must be available when a purchase runs; three failures suspend the plan.",
                    color = muted,
                )
            }
            item {
                // Requires a positive amount, so "" (no number) and "0" (signum 0) both leave the
                // button disabled.
                Button(
                    enabled = notPending && selectedPair != null && amount.toBigDecimalOrNull()?.signum() == 1,
                    onClick = { pendingAction = "create" to "" },
                ) { Text("Create") }
            }
        } else if (selectedTab == "Plans") {
            item { Button(onClick = { creating = true }, modifier = Modifier.fillMaxWidth(), content = { Text("New recurring purchase") }) }
            // The empty note is hidden while busy so it does not flash before the first load
            // finishes.
            if (state.plans.isEmpty() && !state.busy) item { StatusNote("No recurring purchases.") }
            items(state.plans) { plan ->
                SolidCard {
                    val target = plan.optJSONObject("targetCurrency")?.optString("currencySymbol")
                    val source = plan.optJSONObject("sourceCurrency")?.optString("currencySymbol")
                    Text("$target / $source", style = MaterialTheme.typography.titleMedium)
                    Text("Spend ${plan.optString("amount")} · ${plan.optString("frequency")} · ${plan.optString("status")}")
                    Text("Next run: ${plan.optString("nextExecution")}\nFailures: ${plan.optInt("failCount")}", color = muted)
                    // Cancelled plans show no actions, so they cannot be paused or resumed.
                    if (plan.optString("status") != "CANCELLED") {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // An ACTIVE plan offers Pause; any other non-cancelled status, such as
                            // PAUSED, offers Resume back to ACTIVE.
                            val targetStatus = if (plan.optString("status") == "ACTIVE") "PAUSED" else "ACTIVE"
                            TextButton(enabled = notPending, onClick = { pendingAction = targetStatus to plan.getString("id") }, content = { Text(if (targetStatus == "ACTIVE") "Resume" else "Pause") })
                            TextButton(enabled = notPending, onClick = { pendingAction = "CANCELLED" to plan.getString("id") }, content = { Text("Cancel") })
                        }
                    }
                }
            }
        } else {
            if (state.history.isEmpty() && !state.busy) item { StatusNote("No recurring purchase history.") }
            items(state.history) { trade ->
                val plan = trade.optJSONObject("plan")
                SolidCard {
                    val status = trade.optString("status")
                    val target = plan?.optJSONObject("targetCurrency")?.optString("currencySymbol") ?: ""
                    Text("$status · $target")
                    Text(
                        "Spent ${trade.optString("amountPaid")} · Received ${trade.optString("amountReceived")} · Price ${trade.optString("price")}",
                    )
                    Text(displayEventDate(trade.optString("executedAt")), color = muted)
                    // org.json's optString turns a JSON null into the text "null", so that text is
                    // filtered out as well as blanks.
                    trade.optString("errorMessage").takeIf { it.isNotBlank() && it != "null" }
                        ?.let { Text(it, color = muted) }
                }
            }
        }
    }
    // The dialog is drawn outside the list, and the staged pair is destructured into action and
    // plan id.
    pendingAction?.let { (action, id) ->
        AlertDialog(
            onDismissRequest = { pendingAction = null },
            title = { Text(if (action == "create") "Create recurring purchase?" else "Update recurring plan?") },
            text = {
                Text(
                    if (action == "create") {
                        "Spend $amount on ${selectedPair?.optString("pair")} with $frequency frequency at hour $hour (${state.timezone})? The server executes at the available price, which can change."
                    } else {
                        "Change this plan to $action? Existing purchase history is preserved."
                    },
                )
            },
            confirmButton = {
                TextButton(enabled = notPending, onClick = {
                    pendingAction = null
                    if (action == "create") selectedPair?.let { model.create(it, amount, frequency, dayValue.toInt(), hour.toInt()) }
                    else model.change(id, action)
                }, content = { Text("Confirm") })
            },
            dismissButton = { TextButton(onClick = { pendingAction = null }, content = { Text("Cancel") }) },
        )
    }
}
