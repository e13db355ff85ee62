/*
 * Compose screens for the account area: the hub, profile, security, transaction history, sign-in
 * activity and assets. Each one reads an AccountState, and the security screen also collects
 * SecurityViewModel state. Each builds a LazyColumn and sends every user action out through its
 * callbacks. When signed out, each screen except the hub shows a sign-in prompt and stops adding
 * list items. Selected rows are held in local remember state. A detail sheet is drawn after the
 * list whenever something is selected, and dismissing the sheet clears the selection.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.NorthEast
import androidx.compose.material.icons.outlined.SouthWest
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brilelia.nativeapp.feature.account.AccountActivity
import com.brilelia.nativeapp.feature.account.AccountAsset
import com.brilelia.nativeapp.feature.account.AccountHistoryRow
import com.brilelia.nativeapp.feature.account.AccountState
import com.brilelia.nativeapp.feature.account.AuthRules
import com.brilelia.nativeapp.feature.account.SecurityViewModel
import com.brilelia.nativeapp.ui.design.ActionTile
import com.brilelia.nativeapp.ui.design.BalanceCard
import com.brilelia.nativeapp.ui.design.ChipTabs
import com.brilelia.nativeapp.ui.design.EmptyState
import com.brilelia.nativeapp.ui.design.SectionHeading
import com.brilelia.nativeapp.ui.design.SolidCard
import com.brilelia.nativeapp.ui.design.StatusNote
import com.brilelia.nativeapp.ui.design.detailHeading
import com.brilelia.nativeapp.ui.design.hairline
import com.brilelia.nativeapp.ui.design.muted
import com.brilelia.nativeapp.ui.design.number

/** The signed-in account's hub: who is signed in and the account, security and privacy destinations. */
@Composable
fun AccountCenterScreen(state: AccountState, onBack: () -> Unit, onOpen: (String) -> Unit) {
    LazyColumn(Modifier.fillMaxSize().testTag("account-center"), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        detailHeading("Account Center", onBack = onBack)
        // When signed out, the hub shows only a sign-in prompt in place of the profile card and
        // account rows. The Settings and Privacy rows below stay reachable either way.
        if (!state.signedIn) {
            item { EmptyState("Your account belongs here", "Sign in to manage your profile and security.", Icons.Outlined.AccountCircle, "Sign in") { onOpen("auth") } }
        } else {
            state.profile?.let { profile ->
                item {
                    SolidCard {
                        // A blank name falls back to the email, so the title is never empty while
                        // an email exists.
                        Text(profile.name.ifBlank { profile.email }, style = MaterialTheme.typography.titleMedium)
                        Text(profile.email, color = muted, style = MaterialTheme.typography.bodySmall)
                        Text("Authenticator ${if (profile.tfa) "on" else "off"}", color = muted, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            // The bar shows only while no profile has arrived yet. On a later refresh the existing
            // card stays in place with no bar.
            if (state.loading && state.profile == null) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
            state.error?.let { item { StatusNote(it, true) } }
            item { NavigationRow("Account information", { onOpen("account") }, "Username, address and contact details") }
            item { NavigationRow("Security", { onOpen("security") }, "Password and authenticator app") }
            item { NavigationRow("Identity verification", { onOpen("kyc") }, "Verify your identity") }
            item { NavigationRow("Account activity", { onOpen("activity") }, "Recent sign-ins") }
            item { NavigationRow("Transaction history", { onOpen("history") }, "Deposits, withdrawals, transfers and conversions") }
        }
        // These two rows sit outside the signed-in branch, so they appear in both states.
        item { NavigationRow("Settings", { onOpen("settings") }, "Appearance, motion and transparency") }
        item { NavigationRow("Privacy", { onOpen("privacy") }, "Data export and account closure") }
    }
}

/** Profile details with the editable username, address and zipcode, and sign-out. */
@Composable
fun ConnectedProfileScreen(
    state: AccountState,
    onRefresh: () -> Unit,
    onAuth: () -> Unit,
    onSignOut: () -> Unit,
    onBack: () -> Unit,
    onSave: (String, String, String) -> Unit,
) {
    val profile = state.profile
    // The fields start again from each profile the server returns, so a saved edit shows as read back.
    var username by rememberSaveable(profile) { mutableStateOf(profile?.username.orEmpty()) }
    var address by rememberSaveable(profile) { mutableStateOf(profile?.address.orEmpty()) }
    var zipcode by rememberSaveable(profile) { mutableStateOf(profile?.zipcode.orEmpty()) }
    LazyColumn(Modifier.fillMaxSize().testTag("account-profile"), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        detailHeading("Account information", onBack = onBack) { JourneyRefresh(onRefresh, state.loading) }
        // Returning from the list builder here means a signed-out user sees only the heading and
        // the prompt, with no settings rows as on the hub.
        if (!state.signedIn) {
            item { EmptyState("Sign in to see your profile", icon = Icons.Outlined.AccountCircle, actionLabel = "Sign in", onAction = onAuth) }
            return@LazyColumn
        }
        state.error?.let { item { StatusNote(it, true) } }
        state.message?.let { item { StatusNote(it) } }
        // The form needs a profile to fill and compare against. Until one arrives, only the status
        // notes and, while loading, a progress bar are shown.
        if (profile == null) {
            if (state.loading) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
            return@LazyColumn
        }
        item {
            SolidCard {
                KeyValue("Name", profile.name.ifBlank { "—" })
                KeyValue("Email", profile.email)
                KeyValue("Phone", profile.phone.ifBlank { "—" })
                KeyValue("Country", profile.country.ifBlank { "—" })
            }
        }
        // Input is cut as it is typed, so pasting 60 characters keeps the first 50. The address
        // and zipcode fields do the same at 200 and 12.
        item { AccountField("Username", username, { username = it.take(50) }, "profile-username") }
        item { AccountField("Address", address, { address = it.take(200) }, "profile-address") }
        item { AccountField("Zipcode", zipcode, { zipcode = it.take(12) }, "profile-zipcode") }
        item {
            // Save is enabled only when a field differs from the loaded profile, the username is
            // not blank and no account operation is running. onSave receives the trimmed values.
            val changed = username != profile.username || address != profile.address || zipcode != profile.zipcode
            Button({ onSave(username.trim(), address.trim(), zipcode.trim()) }, Modifier.fillMaxWidth(), enabled = changed && username.isNotBlank() && !state.operationBusy) {
                Text("Save profile")
            }
        }
        // Sign-out is just the onSignOut callback; this screen clears nothing itself.
        item { OutlinedButton(onSignOut, Modifier.fillMaxWidth()) { Text("Sign out") } }
    }
}

/** Password change and the authenticator app: enrol with the shown key, then turn it on or off with a code. */
@Composable
fun ConnectedSecurityScreen(
    securityModel: SecurityViewModel,
    accountState: AccountState,
    onBack: () -> Unit,
    onOpenAuth: () -> Unit,
    onSignedOut: () -> Unit,
) {
    val state by securityModel.state.collectAsStateWithLifecycle()
    // The three password fields use remember rather than rememberSaveable. They are therefore not
    // kept across recreation and are not written to saved state. The authenticator code field
    // below is saveable.
    var current by remember { mutableStateOf("") }
    var new by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    // Whether the authenticator is on comes from the account profile, not the security model. The
    // label and buttons change only when the profile is reloaded.
    val authenticator = accountState.profile?.tfa == true
    LazyColumn(Modifier.fillMaxSize().testTag("security"), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        detailHeading("Security", onBack = onBack)
        state.error?.let { item { StatusNote(it, true) } }
        state.message?.takeIf(String::isNotBlank)?.let { item { StatusNote(it) } }
        if (!accountState.signedIn) {
            item { EmptyState("Sign in to manage security", icon = Icons.Outlined.Lock, actionLabel = "Sign in", onAction = onOpenAuth) }
            return@LazyColumn
        }
        if (state.busy) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
        item { SectionHeading("Password") }
        item { SecretField("Current password", current, { current = it }, "security-current") }
        item { SecretField("New password", new, { new = it }, "security-new") }
        item { SecretField("Confirm new password", confirm, { confirm = it }, "security-confirm") }
        item { Text("12 to 128 characters with upper and lower case letters, a digit and a symbol. You sign in again afterwards.", color = muted, style = MaterialTheme.typography.bodySmall) }
        item {
            // The button needs a non-empty current password, a new password that
            // AuthRules.validPassword accepts, and a matching confirmation. The model's password
            // call receives all three values.
            Button({ securityModel.password(current, new, confirm) }, Modifier.fillMaxWidth(), enabled = !state.busy && current.isNotEmpty() && AuthRules.validPassword(new) && new == confirm) {
                Text("Change password")
            }
        }
        item { HorizontalDivider(color = hairline.copy(alpha = .5f)) }
        item { SectionHeading("Authenticator app") }
        item { Text(if (authenticator) "On: the account asks for a code from your app." else "Off", color = muted) }
        // An enrolment key is ignored once the profile reports the authenticator on, so a leftover
        // key is hidden after enabling.
        val secret = state.secret?.takeIf { !authenticator }
        // Three cases follow. Off with no key shows the setup button. Off with a key shows the key
        // card and a code field to turn it on. On shows only the code field to turn it off.
        if (!authenticator && secret == null) {
            item { OutlinedButton(securityModel::enrollment, Modifier.fillMaxWidth(), enabled = !state.busy) { Text("Set up authenticator") } }
        }
        secret?.let {
            item {
                SolidCard {
                    Text("Add this key to your authenticator app, then enter the code it shows.", color = muted, style = MaterialTheme.typography.bodySmall)
                    SelectionContainer { Text(it, Modifier.testTag("security-secret"), style = MaterialTheme.typography.titleSmall) }
                }
            }
        }
        if (authenticator || secret != null) {
            // Non-digits are dropped and the text is capped at six characters, so typing "12a3
            // 4567" leaves "123456".
            item { AccountField("Authenticator code", code, { code = it.filter(Char::isDigit).take(6) }, "security-code", KeyboardType.Number) }
            item {
                // The current on/off state goes to the model together with the code. The field is
                // cleared at once, whatever the result, so each attempt needs a fresh code.
                Button({ securityModel.authenticator(authenticator, code); code = "" }, Modifier.fillMaxWidth(), enabled = !state.busy && code.length == 6) {
                    Text(if (authenticator) "Turn off authenticator" else "Turn on authenticator")
                }
            }
        }
        item { HorizontalDivider(color = hairline.copy(alpha = .5f)) }
        item { OutlinedButton(onSignedOut, Modifier.fillMaxWidth()) { Text("Sign out") } }
    }
}

/**
 * Caps each password field at 128 characters before the value reaches the screen's state.
 */
@Composable
private fun SecretField(label: String, value: String, onValueChange: (String) -> Unit, tag: String) =
    AuthSecret(label, value, tag) { onValueChange(it.take(128)) }

/**
 * These are lower-case category keys. The chips show them capitalised, and a tap lowercases the
 * label back, so each key must round-trip, as in "deposit" to "Deposit" to "deposit".
 */
private val historyCategories = listOf("all", "deposit", "withdraw", "transfer", "convert")

/** The account ledger by category, a page at a time, with a row's details on tap. */
@Composable
fun ConnectedHistoryScreen(
    state: AccountState,
    onCategory: (String) -> Unit,
    onMore: () -> Unit,
    onBack: () -> Unit,
    onAuth: () -> Unit,
) {
    // The selected row is held with plain remember and is lost on recreation.
    val selected = remember { mutableStateOf<AccountHistoryRow?>(null) }
    LazyColumn(Modifier.fillMaxSize().testTag("history"), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Refresh reloads the category currently shown by passing it back to onCategory.
        detailHeading("Transaction history", onBack = onBack) { JourneyRefresh({ onCategory(state.historyCategory) }, state.historyLoading) }
        if (!state.signedIn) {
            item { EmptyState("Sign in to see your history", icon = Icons.Outlined.History, actionLabel = "Sign in", onAction = onAuth) }
            return@LazyColumn
        }
        item {
            ChipTabs(historyCategories.map { it.replaceFirstChar(Char::uppercase) }, state.historyCategory.replaceFirstChar(Char::uppercase)) {
                onCategory(it.lowercase())
            }
        }
        state.historyError?.let { item { StatusNote(it, true) } }
        // Rows are keyed by id, and LazyColumn requires unique keys, so state.history must not
        // hold two rows with the same id.
        items(state.history, key = { it.id }, contentType = HistoryItemNullType) { row ->
            NavigationRow("${row.type.replaceFirstChar(Char::uppercase)} · ${row.amount} ${row.asset}", HistorySelectAction(row, selected), "${row.status} · ${displayEventDate(row.date)}")
        }
        // The bar comes after the rows, so when more rows load it appears below the pages already
        // shown.
        if (state.historyLoading) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
        // The empty message appears only when nothing is loading, there is no error and the list
        // is empty. This keeps it from flashing during the first load.
        if (!state.historyLoading && state.historyError == null && state.history.isEmpty()) item { EmptyState("No transactions yet", "Records appear here after deposits, withdrawals, transfers and conversions.") }
        // Load more is disabled while a page is loading, so the button cannot start a second
        // request.
        if (state.historyMore) item {
            OutlinedButton(onMore, Modifier.fillMaxWidth(), enabled = !state.historyLoading) { Text("Load more") }
        }
    }
    // The detail sheet is drawn outside the list while a row is selected, and its dismiss action
    // sets the selection back to null.
    selected.value?.let { row ->
        ProductDetailSheet(row.type.replaceFirstChar(Char::uppercase), { selected.value = null }) {
            KeyValue("Asset", row.asset)
            KeyValue("Amount", row.amount)
            KeyValue("Status", row.status)
            KeyValue("Time", displayEventDate(row.date))
            KeyValue("Reference", row.id)
        }
    }
}

/** The account's recent sign-ins. */
@Composable
fun ConnectedActivityScreen(state: AccountState, onRefresh: () -> Unit, onBack: () -> Unit, onOpenAuth: () -> Unit) {
    // As on the history screen, the selection is plain remember state.
    val selected = remember { mutableStateOf<AccountActivity?>(null) }
    val activity = state.activity
    LazyColumn(Modifier.fillMaxSize().testTag("activity"), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // On this screen refresh progress follows operationBusy rather than loading.
        detailHeading("Account activity", onBack = onBack) { JourneyRefresh(onRefresh, state.operationBusy) }
        if (!state.signedIn) {
            item { EmptyState("Sign in to see account activity", icon = Icons.Outlined.History, actionLabel = "Sign in", onAction = onOpenAuth) }
            return@LazyColumn
        }
        state.error?.let { item { StatusNote(it, true) } }
        if (state.operationBusy && activity.isEmpty()) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
        // Rows are built by index over activity, with the item key and content type derived from
        // the same list.
        items(activity.size, ActivityItemKey({ it.id }, activity), ActivityItemContentType(ActivityItemNullType, activity)) { ActivityItem(activity, selected)(this, it) }
        // The empty message is shown only when no operation is running, there is no error and no
        // entries came back.
        if (!state.operationBusy && state.error == null && activity.isEmpty()) item { EmptyState("No sign-ins recorded") }
    }
    selected.value?.let { entry ->
        ProductDetailSheet(entry.type.replaceFirstChar(Char::uppercase), { selected.value = null }) {
            KeyValue("Time", displayEventDate(entry.date))
            // A blank IP is left out of the details rather than shown empty.
            if (entry.ip.isNotBlank()) KeyValue("IP address", entry.ip)
        }
    }
}

/** The Assets tab: the estimated total and each currency's balance in the chosen wallet. */
@Composable
fun ConnectedAssetsScreen(
    state: AccountState,
    flagsOn: Boolean,
    onToggleFlags: () -> Unit,
    onRefresh: () -> Unit,
    onAuth: () -> Unit,
    onService: (String) -> Unit,
) {
    // The chosen wallet tab survives recreation, but the selected asset does not.
    val tab = rememberSaveable { mutableStateOf("Overview") }
    val selected = remember { mutableStateOf<AccountAsset?>(null) }
    var search by rememberSaveable { mutableStateOf("") }
    LazyColumn(Modifier.fillMaxSize().testTag("assets"), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Switching wallet tabs also clears any open asset detail.
                Column(Modifier.weight(1f)) { ChipTabs(listOf("Overview", "Spot", "Funding", "Futures"), tab.value) { tab.value = it; selected.value = null } }
                JourneyRefresh(onRefresh, state.loading)
            }
        }
        // The balance card's deposit action sends a signed-out user to sign-in instead of the
        // deposit route.
        item { BalanceCard(state.totalUsd, flagsOn, onToggleFlags, { if (state.signedIn) onService("deposit") else onAuth() }, state.signedIn) }
        if (!state.signedIn) {
            item { EmptyState("Your assets belong here", "Sign in to access account balances.", Icons.Outlined.AccountBalanceWallet, "Sign in", onAuth) }
            return@LazyColumn
        }
        item {
            Row(Modifier.fillMaxWidth()) {
                ActionTile("Deposit", Icons.Outlined.SouthWest, { onService("deposit") }, Modifier.weight(1f))
                ActionTile("Withdraw", Icons.Outlined.NorthEast, { onService("withdraw") }, Modifier.weight(1f))
                ActionTile("Transfer", Icons.Outlined.SwapHoriz, { onService("transfer") }, Modifier.weight(1f))
                ActionTile("History", Icons.Outlined.History, { onService("history") }, Modifier.weight(1f))
            }
        }
        state.error?.let { item { StatusNote(it, true) } }
        if (state.loading && state.assets.isEmpty()) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
        item { SectionHeading("Your assets", "History") { onService("history") } }
        // The search text is capped at 40 characters.
        item { ProductSearchField(search, { search = it.take(40) }, "Search assets") }
        // The filter is a case-insensitive substring match on the trimmed text. A blank search
        // matches every asset, and " eth " matches both "ETH" and "WETH".
        val rows = state.assets.filter { it.symbol.contains(search.trim(), true) }
        // An asset with a blank id is keyed by its symbol instead, so symbols must then be unique
        // within the filtered list.
        items(rows.size, AssetItemKey({ it.id.ifBlank { it.symbol } }, rows), AssetItemContentType(AssetItemNullType, rows)) { AssetItem(rows, tab, selected, flagsOn)(this, it) }
        // The empty text depends on the search: with no search it suggests a deposit, otherwise
        // another name.
        if (rows.isEmpty() && !state.loading && state.error == null) item { EmptyState("No matching assets", if (search.isBlank()) "Deposit to start building your portfolio." else "Try another asset name.") }
    }
    selected.value?.let { asset ->
        ProductDetailSheet(asset.symbol, { selected.value = null }) {
            // While flagsOn is true, each balance in the sheet shows as four dots instead of its
            // formatted number.
            fun shown(value: java.math.BigDecimal) = if (flagsOn) "••••" else value.number()
            KeyValue("Spot available", shown(asset.available))
            KeyValue("Spot in orders", shown(asset.locked))
            KeyValue("Funding", shown(asset.funding))
            KeyValue("Funding on hold", shown(asset.fundingLocked))
            KeyValue("Futures", shown(asset.futures))
            KeyValue("Futures margin", shown(asset.futuresLocked))
        }
    }
}
