/*
 * Lets the user manage receiving methods through PaymentMethodsViewModel: it lists saved methods
 * and fills one shared form for both adding and editing. The form lives in saveable strings, and a
 * non-blank editingId turns an add into an edit of that method. The chosen type, looked up by
 * typeId in allMethods, decides whether UPI or bank fields are shown and checked. Saving and
 * removing go through confirmation dialogs that call model.add or model.remove. The ready flag
 * blocks every change while the model is busy or unsure whether the last change was applied.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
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
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.compose.ui.unit.dp
import com.brilelia.nativeapp.feature.funding.PaymentMethodsViewModel
import com.brilelia.nativeapp.ui.ComposableSingletonsConnectedPaymentMethodsScreen as Texts
import com.brilelia.nativeapp.ui.design.SolidCard
import com.brilelia.nativeapp.ui.design.StatusNote
import com.brilelia.nativeapp.ui.design.detailHeading
import com.brilelia.nativeapp.ui.design.muted
import org.json.JSONObject

/**
 * The user's bank and UPI receiving methods: list, add, edit, remove and enable for P2P. Saving
 * needs the current authenticator code; every change is confirmed in a dialog first.
 */
@Composable
fun ConnectedPaymentMethodsScreen(model: PaymentMethodsViewModel, onBack: () -> Unit) {
    val state by model.state.collectAsStateWithLifecycle()
    // Blank means the form adds a new method. Otherwise it holds the _id of the method being
    // edited, passed as-is to model.add.
    var editingId by rememberSaveable { mutableStateOf("") }
    var typeId by rememberSaveable { mutableStateOf("") }
    var holder by rememberSaveable { mutableStateOf("") }
    var account by rememberSaveable { mutableStateOf("") }
    var ifsc by rememberSaveable { mutableStateOf("") }
    var bank by rememberSaveable { mutableStateOf("") }
    var upi by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    // The dialog flags use plain remember, so an open dialog closes on recreation while the typed
    // fields survive.
    var reviewing by remember { mutableStateOf(false) }
    var removing by remember { mutableStateOf<JSONObject?>(null) }
    // Runs once each time the screen enters composition.
    LaunchedEffect(Unit) { model.refresh() }
    // Resets every form field, the authenticator code included. It is called after a confirmed
    // save and by the cancel-edit button.
    fun clear() { editingId = ""; typeId = ""; holder = ""; account = ""; ifsc = ""; bank = ""; upi = ""; code = "" }

    // Null while no type is chosen or when typeId is not among allMethods. The form fields and the
    // review dialog then stay hidden.
    val type = state.allMethods.firstOrNull { it.optString("_id") == typeId }
    // optString falls back to "name" only when "paymenttype" is absent; a present but empty value
    // stays "". orEmpty covers a null type.
    val paymentType = type?.optString("paymenttype", type.optString("name")).orEmpty()
    val upiType = paymentType.equals("UPI", ignoreCase = true)
    // The if-else is the last operand. For a UPI type, holder, a 6-digit code and upi are enough
    // even with bank fields empty; otherwise account, IFSC and bank name are all needed.
    val complete = holder.isNotBlank() && code.length == 6 &&
        if (upiType) upi.isNotBlank() else account.isNotBlank() && ifsc.isNotBlank() && bank.isNotBlank()
    val ready = !state.busy && !state.uncertain
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        detailHeading("Payment methods", null, onBack) { JourneyRefresh(model.refreshAction(), state.busy) }
        item(content = Texts.howBuyersPayText)
        if (state.busy) item(content = Texts.loadingBar)
        state.error?.let { item { StatusNote(it, true) } }
        state.message?.takeIf { it.isNotBlank() }?.let { item { StatusNote(it) } }
        // Both the warning and the acknowledge button sit in one item. Until the model clears
        // uncertain, ready stays false.
        if (state.uncertain) item {
            StatusNote("The last change may have been applied. Check the saved methods before retrying.", true)
            OutlinedButton(model.reviewedAction(), content = Texts.reviewedMethodsLabel)
        }
        if (state.savedMethods.isEmpty() && !state.busy) item(content = Texts.noMethodsState)
        // Keyed by _id. Lazy keys must be unique, so two saved methods sharing an id would crash
        // the list.
        items(state.savedMethods, key = { it.optString("_id") }) { method ->
            val status = method.optInt("status")
            SolidCard {
                Text("${method.optString("paymenttype")} · ${method.optString("holderName")}", style = MaterialTheme.typography.titleMedium)
                Text(
                    if (method.optString("paymenttype").equals("UPI", ignoreCase = true)) method.optString("upiId")
                    else "${method.optString("bankName")} · •••• ${method.optString("accountNo").takeLast(4)}",
                    color = muted,
                )
                // Status 1 is verified and offered in P2P, 5 verified and held back from P2P; any
                // other status is still under review.
                if (status == 1 || status == 5) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Use for P2P", Modifier.weight(1f))
                        // Checked exactly when status is 1. The whole JSON object goes to toggle,
                        // not just its id.
                        Switch(status == 1, { model.toggle(method) }, enabled = ready)
                    }
                } else Text("Pending verification", color = muted)
                Row {
                    TextButton({
                        // Copies the saved method into the form, including its type id, but blanks
                        // the code so each edit needs a fresh authenticator code.
                        editingId = method.optString("_id"); typeId = method.optString("paymentmethodId")
                        holder = method.optString("holderName"); account = method.optString("accountNo")
                        ifsc = method.optString("ifscCode"); bank = method.optString("bankName")
                        upi = method.optString("upiId"); code = ""
                    }, enabled = ready, content = Texts.editMethodLabel)
                    TextButton({ removing = method }, enabled = ready, content = Texts.removeMethodLabel)
                }
            }
        }
        item { Text(if (editingId.isBlank()) "Add receiving method" else "Edit receiving method", style = MaterialTheme.typography.titleMedium) }
        item(content = Texts.ownAccountNote)
        item {
            // Labels prefer "name" and fall back to "paymenttype", the opposite order from
            // paymentType above.
            NativeChoice("Method type", typeId, state.allMethods.map { it.optString("_id") to it.optString("name", it.optString("paymenttype")) }) { typeId = it }
        }
        if (type != null) {
            item { AccountField("Account holder name", holder, { holder = it }, "method-holder") }
            if (upiType) {
                item { AccountField("UPI ID", upi, { upi = it }, "method-upi") }
            } else {
                // Only digits are kept, so pasted spaces or dashes are dropped.
                item { AccountField("Account number", account, { account = it.filter(Char::isDigit) }, "method-account", KeyboardType.Number) }
                // Capped at 11 characters and kept as typed. Only the review dialog's text shows
                // it in upper case; model.add receives the typed form.
                item { AccountField("IFSC", ifsc, { ifsc = it.take(11) }, "method-ifsc") }
                item { AccountField("Bank name", bank, { bank = it }, "method-bank") }
            }
            item(content = Texts.authenticatorNote)
            // Digits only, at most 6, matching the length check in complete.
            item { AccountField("Authenticator code", code, { code = it.filter(Char::isDigit).take(6) }, "method-code", KeyboardType.Number) }
            item { Button({ reviewing = true }, enabled = ready && complete, content = Texts.reviewMethodLabel) }
        }
        if (editingId.isNotBlank()) item { TextButton({ clear() }, content = Texts.cancelEditLabel) }
    }
    // Also requires a resolved type, so the dialog vanishes if a refresh removes the chosen type.
    if (reviewing && type != null) {
        AlertDialog(
            onDismissRequest = { reviewing = false },
            confirmButton = {
                TextButton({
                    reviewing = false
                    // Every field is passed whatever the type. Values left in fields of the other
                    // type from an earlier edit go along too.
                    model.add(paymentType, typeId, holder, account, ifsc, bank, upi, editingId, code)
                    // The form is cleared right after the call, before the model reports success
                    // or failure.
                    clear()
                }, enabled = ready, content = Texts.confirmLabel)
            },
            dismissButton = { TextButton({ reviewing = false }, content = Texts.backLabel) },
            title = Texts.saveMethodTitle,
            text = { Text("$paymentType · $holder\n${if (upiType) upi else "$bank · $account · ${ifsc.uppercase()}"}") },
        )
    }
    // The method to delete is captured at tap time. Only its _id reaches remove.
    removing?.let { method ->
        AlertDialog(
            onDismissRequest = { removing = null },
            confirmButton = { TextButton({ removing = null; model.remove(method.optString("_id")) }, enabled = ready, content = Texts.removeLabel) },
            dismissButton = { TextButton({ removing = null }, content = Texts.keepMethodLabel) },
            title = Texts.removeMethodTitle,
            text = Texts.removeMethodText,
        )
    }
}
