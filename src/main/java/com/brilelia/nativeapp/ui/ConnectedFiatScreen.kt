/*
 * Renders the fiat funding screen, where the user deposits or withdraws, and drives a
 * FiatViewModel by collecting its state flow and calling refresh, upload, declare, deposit and
 * withdraw from user actions. Form inputs live in saveable local state, so they survive
 * recreation; the confirmation flag and the declaration checkbox do not. Deposit mode takes its
 * methods from state.methods and needs a saved declaration, a 12-digit UTR and an uploaded
 * receipt. Withdraw mode offers only the Bank and UPI entries of activeDetails. Submitting takes
 * two steps: Review opens a dialog, and its Confirm calls the model.
 */
package com.brilelia.nativeapp.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brilelia.nativeapp.feature.funding.FiatViewModel
import com.brilelia.nativeapp.feature.preview.decimalInput
import com.brilelia.nativeapp.ui.design.StatusNote
import com.brilelia.nativeapp.ui.design.ChipTabs
import com.brilelia.nativeapp.ui.design.SectionHeading
import com.brilelia.nativeapp.ui.design.SolidCard
import com.brilelia.nativeapp.ui.design.muted
import com.brilelia.nativeapp.ui.design.gold
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale

@Composable
fun ConnectedFiatScreen(
    model: FiatViewModel,
    onBack: () -> Unit,
    onPaymentMethods: () -> Unit,
    onHistory: () -> Unit,
) {
    val state by model.state.collectAsStateWithLifecycle()
    // Mode is compared as the literal strings "Deposit" and "Withdraw" throughout, so these must
    // match the ChipTabs labels exactly.
    var mode by rememberSaveable { mutableStateOf("Deposit") }
    var currency by rememberSaveable { mutableStateOf("INR") }
    // An empty string means no method is chosen; no listed method is expected to carry that id.
    var selectedMethodId by rememberSaveable { mutableStateOf("") }
    var amount by rememberSaveable { mutableStateOf("") }
    var utr by rememberSaveable { mutableStateOf("") }
    // Uses plain remember, so an open confirmation dialog is dropped rather than restored after
    // recreation.
    var confirm by remember { mutableStateOf(false) }
    var sender by rememberSaveable { mutableStateOf("") }
    var source by rememberSaveable { mutableStateOf("") }
    var purpose by rememberSaveable { mutableStateOf("") }
    // Also unsaved, so the user must tick the accuracy box again after recreation even though the
    // answers themselves are kept.
    var declared by remember { mutableStateOf(false) }
    // OpenDocument yields null when the picker is cancelled, and then nothing is uploaded.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) model.upload(uri)
    }
    // A Unit key runs this refresh once, when the screen first enters composition.
    LaunchedEffect(Unit) { model.refresh() }

    // Deposit and withdraw use different sources, so a selected id is only meaningful within the
    // current mode.
    val methods = if (mode == "Deposit") state.methods else {
        state.activeDetails.filter { it.optString("paymenttype") in listOf("Bank", "UPI") }
    }
    // Matching falls back from "id" to "_id", the same key rule used when building the choice
    // list.
    val selected = methods.firstOrNull { it.optString("id", it.optString("_id")) == selectedMethodId }
    val parsed = amount.toBigDecimalOrNull()
    // Accepts positive values with at most two decimals: "10.50" passes, "0" fails the sign check,
    // and "1.234" fails with scale 3. Note that "10.500" also fails, although it is numerically
    // equal.
    val amountValid = parsed != null && parsed.signum() == 1 && parsed.scale() <= 2
    // While a request is running or its outcome is unknown, every action button below is disabled
    // to avoid duplicate submissions.
    val ready = !state.busy && !state.uncertain
    LazyColumn(
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        fundingHeading(
            title = "Fiat funding",
            onBack = onBack,
            onRefresh = model::refresh,
            refreshing = state.busy,
            onHistory = onHistory,
        )
        if (state.busy) item { PortfolioLoading() }
        state.error?.let { item { StatusNote(it, true) } }
        state.message?.let { item { StatusNote(it) } }
        // The uncertain state offers only a refresh, so the user checks server status instead of
        // resubmitting blindly.
        if (state.uncertain) item {
            StatusNote("The request outcome is unknown. Review history before submitting again.", true)
            TextButton(onClick = model::refresh) { Text("Check payment status") }
        }

        item {
            ChipTabs(
                tabs = listOf("Deposit", "Withdraw"),
                selected = mode,
                onSelected = {
                    mode = it
                    selectedMethodId = ""
                    confirm = false
                },
            )
        }
        if (mode == "Withdraw") item { NavigationRow("Receiving methods", onPaymentMethods, "Manage your verified bank and UPI details") }
        // A true declaration flag means the first-deposit questionnaire still has to be answered.
        if (mode == "Deposit" && state.declaration == true) {
            item {
                SolidCard {
                    Text("First fiat deposit", style = MaterialTheme.typography.titleMedium)
                    NativeChoice(
                        "Sender",
                        sender,
                        listOf("self" to "Myself", "other_person" to "Another person", "company" to "Company"),
                    ) { sender = it }
                    NativeChoice(
                        "Source",
                        source,
                        listOf("own_bank" to "My bank account", "third_party_bank" to "Third-party bank", "other" to "Other"),
                    ) { source = it }
                    // Input is truncated to 120 characters as the user types.
                    AccountField("Purpose", purpose, { purpose = it.take(120) }, "fiat-purpose")
                    Row(verticalAlignment = Alignment.Top) {
                        Checkbox(declared, { declared = it })
                        Text("I confirm these answers are accurate.", modifier = Modifier.weight(1f))
                    }
                    // Saving needs a free model, the ticked box and all three answers non-blank.
                    Button(
                        { model.declare(sender, source, purpose) },
                        enabled = ready && declared && sender.isNotBlank() &&
                            source.isNotBlank() && purpose.isNotBlank(),
                    ) { Text("Save declaration") }
                }
            }
        }
        item {
            NativeChoice(
                if (mode == "Deposit") "Payment method" else "Receiving method",
                selectedMethodId,
                methods.map {
                    val id = it.optString("id", it.optString("_id"))
                    // Deposit labels fall back from name to bankName to paymenttype. Withdraw
                    // labels show the type, the holder and the last four characters of the account
                    // number or UPI id.
                    id to if (mode == "Deposit") {
                        it.optString("name", it.optString("bankName", it.optString("paymenttype")))
                    } else {
                        "${it.optString("paymenttype")} · ${it.optString("holderName")} · ${
                            it.optString("accountNo", it.optString("upiId")).takeLast(4)
                        }"
                    }
                },
            ) {
                selectedMethodId = it
                confirm = false
            }
        }
        // Hidden while busy, so the empty notice does not flash before the methods load.
        if (methods.isEmpty() && !state.busy) item {
            StatusNote(
                if (mode == "Deposit") "Bank deposits are temporarily unavailable. Please try again later."
                else "Add and verify your own receiving method before withdrawing.",
            )
        }
        if (mode == "Deposit") {
            item { NativeChoice("Amount currency", currency, listOf("INR" to "INR", "USD" to "USD")) { currency = it } }
        }
        // Withdrawals are always entered in INR; only deposits offer the currency choice.
        item {
            AccountField(
                "${if (mode == "Withdraw") "INR" else currency} amount",
                amount,
                { amount = decimalInput(it) },
                "fiat-amount",
                keyboardType = KeyboardType.Decimal,
            )
        }
        if (selected != null && mode == "Deposit") {
            item {
                SolidCard {
                    Text("Payment details", style = MaterialTheme.typography.titleMedium)
                    // Only the fields the method actually provides are listed; blank keys are
                    // skipped.
                    listOf(
                        "bankName" to "Bank",
                        "accountName" to "Beneficiary",
                        "accountNumber" to "Account",
                        "swiftIFSCCode" to "IFSC / SWIFT",
                        "upiID" to "UPI",
                    ).forEach { (key, label) ->
                        selected.optString(key).takeIf(String::isNotBlank)?.let { SummaryLine(label, it) }
                    }
                    val charge = selected.optString("processingCharge").toBigDecimalOrNull()
                    val rate = selected.optString("rate").toBigDecimalOrNull()
                    Text("Processing charge: ${charge ?: "unavailable"}% · USD/INR: ${rate ?: "unavailable"}", color = muted)
                    // A USD amount needs a positive rate to convert; an INR amount needs no rate
                    // at all. If the amount or the charge is missing, no payable figure is shown.
                    if (amountValid && charge != null && (currency == "INR" || rate != null && rate.signum() == 1)) {
                        // Percentage charge as an exact fraction; dividing by 100 always terminates.
                        val gross = (BigDecimal.ONE + charge.divide(BigDecimal(100))) * parsed!!
                        // Worked example: a charge of 2 and an amount of 100 INR give gross 102
                        // and show ₹102.00. An amount of 10 USD at rate 83.5 gives gross 10.2 and
                        // payable 851.7, shown as ₹851.70.
                        val payable = gross * if (currency == "USD") rate!! else BigDecimal.ONE
                        Text("Transfer exactly ₹${payable.setScale(2, RoundingMode.HALF_UP)} INR", color = gold)
                    }
                    // The limits are displayed as raw strings and are not checked here.
                    Text(
                        "Limits (USD base): ${selected.optString("minLimit")}–${selected.optString("maxLimit")}. " +
                            "Server validates the amount. Use these current details before sending payment.",
                        color = muted,
                    )
                }
            }
        }
        if (mode == "Deposit" && selected != null) {
            item {
                AccountField(
                    "12-digit UTR / reference",
                    utr,
                    { utr = it.filter(Char::isDigit).take(12) },
                    "fiat-utr",
                    keyboardType = KeyboardType.Number,
                )
            }
            item {
                // Only PNG and JPEG documents can be picked as receipts.
                OutlinedButton({ picker.launch(arrayOf("image/png", "image/jpeg")) }, enabled = ready) {
                    Text(if (state.proof == null) "Upload receipt" else "Replace receipt")
                }
            }
        }
        item {
            // A withdrawal needs only a selected method and a valid amount. A deposit also needs
            // declaration == false, so a null or true declaration blocks it, plus a full UTR and
            // an uploaded proof.
            Button(
                onClick = { confirm = true },
                enabled = ready && selected != null && amountValid &&
                    (mode == "Withdraw" || state.declaration == false && utr.length == 12 && state.proof != null),
            ) { Text("Review ${mode.lowercase(Locale.ROOT)}") }
        }
        item { SectionHeading("Recent transactions", "View all", onHistory) }
        // Only the three newest entries, in list order, are shown; the full list is reached
        // through the "View all" button.
        state.history.take(3).forEach { entry ->
            item {
                SolidCard {
                    Text("${entry.optString("type")} · ${entry.optString("amount")} INR")
                    Text("${entry.optString("status")} · ${displayEventDate(entry.optString("date"))}", color = muted)
                }
            }
        }
    }
    // The dialog also needs a non-null selection, so if a refresh removes the chosen method the
    // dialog disappears.
    if (confirm && selected != null) {
        AlertDialog(
            onDismissRequest = { confirm = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirm = false
                        if (mode == "Deposit") model.deposit(selected, amount, currency, utr)
                        else model.withdraw(selected, amount)
                    },
                    enabled = ready,
                ) { Text("Confirm") }
            },
            dismissButton = { TextButton(onClick = { confirm = false }) { Text("Cancel") } },
            title = { Text("Confirm ${mode.lowercase(Locale.ROOT)}") },
            text = {
                Text(
                    if (mode == "Deposit")
                        "Submit your payment receipt for $amount $currency? The server verifies payment before crediting funds."
                    else
                        "Reserve $amount INR for withdrawal to your selected receiving account? Settlement follows server review.",
                )
            },
        )
    }
}
