/*
 * Shows the earn screen as either a product list with a holdings tab or, once a product is picked,
 * a detail view where a package is chosen and an amount entered. All data comes from the view
 * model's state flow as raw JSON objects. Only ids, the package index, the tab and the amount are
 * kept locally, so the product and package are looked up again on each recomposition. Subscribe
 * and redeem go through one confirmation dialog, keyed by pendingAction, before the model is
 * called.
 */
package com.brilelia.nativeapp.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.brilelia.nativeapp.feature.preview.decimalInput
import com.brilelia.nativeapp.feature.services.EarnViewModel
import com.brilelia.nativeapp.feature.spot.rows
import com.brilelia.nativeapp.ui.design.ChipTabs
import com.brilelia.nativeapp.ui.design.SolidCard
import com.brilelia.nativeapp.ui.design.StatusNote
import com.brilelia.nativeapp.ui.design.detailHeading
import com.brilelia.nativeapp.ui.design.gold
import com.brilelia.nativeapp.ui.design.muted

import org.json.JSONObject

@Composable
fun ConnectedEarnScreen(
    model: EarnViewModel,
    onBack: () -> Unit,
    onOpenTransfer: () -> Unit,
) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so
    // updates pause in the background.
    val state by model.state.collectAsStateWithLifecycle()
    var tab by rememberSaveable { mutableStateOf("Products") }
    // An empty string means no product is selected; the detail view is shown only when the id
    // matches a loaded product.
    var selectedProductId by rememberSaveable { mutableStateOf("") }
    // The index is kept as a string so "" can mean none; toIntOrNull turns that into null.
    var selectedPackageIndex by rememberSaveable { mutableStateOf("") }
    var amount by rememberSaveable { mutableStateOf("") }
    // Holds "subscribe" or the id of a holding to redeem, and null hides the dialog; plain
    // remember means an open dialog is dropped on configuration change.
    var pendingAction by remember { mutableStateOf<String?>(null) }
    // Enabled only in the detail view, where back returns to the list instead of leaving the
    // screen.
    BackHandler(enabled = selectedProductId.isNotBlank()) { selectedProductId = ""; selectedPackageIndex = "" }
    // If a refresh no longer contains the selected id, product becomes null and the list view
    // returns even though selectedProductId is still set.
    val product = state.products.firstOrNull { it.optString("id") == selectedProductId }
    val packages = product?.optJSONArray("packages")?.rows().orEmpty()
    // With two packages, "1" picks the second, while "5" or "" give null and hide the package
    // card.
    val pkg = selectedPackageIndex.toIntOrNull()?.let { packages.getOrNull(it) }
    // Requires a strictly positive amount: "0.00" has signum 0 and "abc" parses to null, so both
    // keep the button disabled.
    val canSubscribe = !state.busy && !state.uncertain && amount.toBigDecimalOrNull()?.signum() == 1

    // Keyed on Unit, so the refresh runs once when the screen enters composition.
    LaunchedEffect(Unit) { model.refresh() }
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // The heading's back action mirrors the BackHandler: it clears the selection first and
        // only calls onBack from the list view.
        detailHeading(product?.optString("currencyName") ?: "Earn", onBack = { if (selectedProductId.isNotBlank()) { selectedProductId = ""; selectedPackageIndex = "" } else onBack() })
        item { JourneyActions(model::refresh, state.busy, onOpenTransfer, "Transfer funds") }
        if (product == null) item { ChipTabs(listOf("Products", "Holdings"), tab, { tab = it }) }
        if (state.busy) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
        state.error?.let { item { StatusNote(it, true) } }
        state.message?.let { item { Text(it, color = gold) } }
        // While the outcome is uncertain, both Subscribe and Redeem stay disabled until
        // model.reviewed clears the flag.
        if (state.uncertain) item { StatusNote("Subscription or redemption outcome is unknown. Refresh holdings and balances before another request.", true); OutlinedButton(onClick = model::reviewed, content = ComposableSingletonsConnectedEarnScreenKt.reviewedHoldingsLabel) }
        // Tapping a product also clears the package index so an index from another product's
        // packages is not reused.
        if (tab == "Products" && product == null) for (p in state.products) item { NavigationRow(p.optString("currencySymbol"), { selectedProductId = p.optString("id"); selectedPackageIndex = "" }, p.optString("currencyName")) }
        // The empty note appears only when loading has finished without an error.
        if (tab == "Products" && state.products.isEmpty() && !state.busy && state.error == null) item { Empty("Earn products") }
        if (product != null) {
            // Option keys are list indices as strings; a missing name falls back to a one-based
            // label such as "Package 1".
            item { NativeChoice("Package", selectedPackageIndex, packages.mapIndexed { i,p -> i.toString() to (p.optString("packageName", "Package ${i+1}") + " · " + p.optString("type")) }) { selectedPackageIndex = it } }
            pkg?.let { x ->
                item { SolidCard {
                    Text(x.optString("packageName"), style = MaterialTheme.typography.titleMedium)
                    // Shows apy, falling back to interest when apy is absent.
                    Text("Rate: ${x.optString("apy", x.optString("interest"))}% · ${x.optString("tenureDays")} days")
                    Text("Amount range: ${x.optString("from")}–${x.optString("to")} ${product.optString("walletCurrencySymbol")}")
                    Text("Server product terms and maturity rules apply. Rates and returns are not guaranteed.", color = muted, style = MaterialTheme.typography.bodySmall)
                } }
                // The amount is not reset when switching packages or products.
                item { AccountField("Subscription amount", amount, { amount = decimalInput(it) }, "earn-amount", keyboardType = KeyboardType.Decimal) }
                item { Button(onClick = { pendingAction = "subscribe" }, enabled = canSubscribe, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text("Continue to confirmation") } }
            }
        }
        if (tab == "Holdings" && product == null) {
            if (state.holdings.isEmpty() && !state.busy) item { Empty("Subscription history") }
            for (h in state.holdings) item { SolidCard {
                Text("${h.optString("amount")} ${h.optString("currency")}", style = MaterialTheme.typography.titleMedium)
                // Any status other than 0 is shown as Completed.
                Text("Status: ${if (h.optInt("status") == 0) "Active" else "Completed"}")
                Text("Maturity: ${h.optString("maturityDate")}", color = muted)
                // The package arrives either as a nested object or as a JSON string.
                val pkgObj = (h.opt("package") as? JSONObject) ?: (h.opt("package") as? String)?.let { runCatching { JSONObject(it) }.getOrNull() }
                val active = h.optInt("status") == 0
                val flexible = pkgObj?.optString("type") == "flexible"
                // Redeem is offered only for active flexible holdings, and it stores the holding
                // id as the pending action.
                if (active && flexible) TextButton(onClick = { pendingAction = h.optString("id") }, enabled = !state.busy && !state.uncertain) { Text("Redeem") }
            } }
        }
    }
    // Confirm clears pendingAction first, then treats "subscribe" as a subscription with the
    // current selection and any other value as a holding id to redeem; a subscription with no
    // parsable index does nothing.
    pendingAction?.let { action -> AlertDialog(onDismissRequest = { pendingAction = null }, title = { Text(if(action=="subscribe") "Confirm subscription" else "Confirm redemption") }, text = { Text(if(action=="subscribe") "Subscribe $amount ${product?.optString("walletCurrencySymbol")} to ${pkg?.optString("packageName")}? Funds move from your staking wallet under these product terms." else "Redeem this flexible position? The server determines the available principal and rewards.") }, confirmButton = { TextButton(onClick = { pendingAction = null; val idx = selectedPackageIndex.toIntOrNull(); if(action=="subscribe" && idx != null) model.subscribe(selectedProductId, idx, pkg?.optString("type")=="flexible", amount) else if(action != "subscribe") model.redeem(action) }, enabled = !state.busy) { Text("Confirm") } }, dismissButton = { TextButton(onClick = { pendingAction = null }) { Text("Cancel") } })
    }
}
