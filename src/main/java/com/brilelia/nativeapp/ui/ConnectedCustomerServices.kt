/*
 * Builds two Compose screens, support and rewards, that both read the same
 * CustomerServicesViewModel state flow and call back into the model for every load and action. The
 * support screen chooses between the case list, a new-case form and an open conversation using
 * saved flags, and back presses unwind those flags before leaving the screen. The rewards screen
 * shows either a referral card or a tabbed hub, and redemption always passes through a
 * confirmation dialog before the model is called. Buttons that send data stay disabled while the
 * model is busy or a delivery is uncertain. A private rewards tab lets the same kind of redemption
 * happen only after history review and confirmation.
 */
package com.brilelia.nativeapp.ui

import android.content.ClipData
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.brilelia.nativeapp.feature.services.CustomerServicesViewModel
import com.brilelia.nativeapp.feature.spot.rows
import com.brilelia.nativeapp.ui.design.ChipTabs
import com.brilelia.nativeapp.ui.design.EmptyState
import com.brilelia.nativeapp.ui.design.SectionHeading
import com.brilelia.nativeapp.ui.design.SolidCard
import com.brilelia.nativeapp.ui.design.StatusNote
import com.brilelia.nativeapp.ui.design.detailHeading
import com.brilelia.nativeapp.ui.design.gold
import com.brilelia.nativeapp.ui.design.hairline
import com.brilelia.nativeapp.ui.design.muted
import kotlinx.coroutines.launch

/**
 * Shows the support centre in three modes. The case list is shown when neither flag is set, the
 * new-case form when creating is set, and a single conversation when openTicket is set; creating
 * wins when both are set.
 */
@Composable
fun ConnectedSupportScreen(
    model: CustomerServicesViewModel,
    onBack: () -> Unit,
    onOpenFaq: (() -> Unit)? = null
) {
    // Collected with lifecycle awareness, so the screen stops reading updates while it is not at
    // least STARTED.
    val state by model.state.collectAsStateWithLifecycle()
    // These drafts and mode flags use rememberSaveable, so a rotation or process recreation keeps
    // the open form and typed text.
    var openTicket by rememberSaveable { mutableStateOf(false) }
    var creating by rememberSaveable { mutableStateOf(false) }
    var category by rememberSaveable { mutableStateOf("Account") }
    var subject by rememberSaveable { mutableStateOf("") }
    var messageText by rememberSaveable { mutableStateOf("") }
    // Keyed on the loaded ticket id, so the reply draft resets whenever a different ticket
    // arrives; it is not saveable and is lost on recreation.
    var reply by remember(state.ticket?.optString("id")) { mutableStateOf("") }
    // Runs once per entry into composition and loads the support case list.
    LaunchedEffect(Unit) { model.support() }
    // caseCreated is treated as a counter. Each new value reruns this effect, and the > 0 check
    // skips the initial zero, so the form is cleared and closed only after a create succeeds. The
    // last value seen is saved, so a recreated screen does not treat it as new.
    var seenCase by rememberSaveable { mutableStateOf(state.caseCreated) }
    LaunchedEffect(state.caseCreated) {
        if (state.caseCreated > 0 && state.caseCreated != seenCase) {
            creating = false
            subject = ""
            messageText = ""
        }
        seenCase = state.caseCreated
    }
    // Works like a counter: each successful send changes replySent and clears the draft, and the
    // initial zero leaves the draft alone.
    LaunchedEffect(state.replySent) {
        if (state.replySent > 0) reply = ""
    }
    // Null unless a conversation is open, which stops polling when the user returns to the list.
    val activeTicketId = if (openTicket) state.ticket?.optString("id") else null
    val lifecycleOwner = LocalLifecycleOwner.current
    // Restarts whenever the ticket id, the creating flag or the lifecycle owner changes,
    // cancelling the previous polling loop.
    LaunchedEffect(activeTicketId, creating, lifecycleOwner) {
        if (!creating && !activeTicketId.isNullOrBlank()) {
            // The polling action is cancelled when the lifecycle drops below STARTED and launched
            // again on return, so no requests run in the background.
            lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                SupportPollingAction(model, activeTicketId)()
            }
        }
    }
    // Unwinds one level at a time: the form closes first, then an open conversation closes and its
    // draft is cleared, and only then is the caller's onBack used.
    fun back() {
        when {
            creating -> creating = false
            openTicket -> {
                openTicket = false
                reply = ""
            }
            else -> onBack()
        }
    }

    // Enabled only inside a sub-mode, so on the top-level list the system back press goes to the
    // default handler and not to back().
    BackHandler(enabled = creating || openTicket) { back() }
    LazyColumn(
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        modifier = Modifier.imePadding()
    ) {
        detailHeading(
            when {
                creating -> "New support case"
                openTicket -> "Support conversation"
                else -> "Support centre"
            },
            onBack = ::back
        )
        if (!creating && !openTicket) {
            if (onOpenFaq != null) {
                item { NavigationRow("Frequently asked questions", onOpenFaq, "Find answers to common questions") }
            }
            // The heading's "New case" action switches the screen into the form mode.
            item { SectionHeading("Your cases", "New case") { creating = true } }
            item { JourneyActions({ model.support() }, state.busy) }
        }
        if (state.busy) item { Loading() }
        state.error?.let { item { StatusNote(it, true) } }
        state.notice?.let { item { Text(it, color = gold) } }
        // While delivery is uncertain, the create and reply buttons are disabled until the cases
        // are refreshed.
        if (state.uncertain) item {
            StatusNote("Delivery is uncertain. Refresh your cases before sending again.", true)
            TextButton(onClick = { model.support() }) { Text("Refresh cases") }
        }
        if (creating) {
            item {
                // Each category name is paired with itself, so the shown label and the stored
                // value are the same.
                NativeChoice("Category", category, listOf("Deposit", "Withdrawal", "Trading", "Convert", "Account", "KYC", "Security", "Other").map { it to it }) { category = it }
            }
            item {
                AccountField(
                    "Subject",
                    subject,
                    { subject = it.take(150) },
                    "support-subject"
                )
            }
            item {
                OutlinedTextField(
                    value = messageText,
                    onValueChange = { messageText = it.take(4_000) },
                    label = { Text("Message") },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 140.dp)
                )
            }
            item {
                Text(
                    "Attachments are not accepted for support cases yet. If proof is required, wait for secure upload support; do not email documents outside the support channel.",
                    color = muted
                )
            }
            item {
                Button(
                    onClick = { model.createTicket(category, subject, messageText) },
                    enabled = !state.busy && !state.uncertain && subject.trim().length >= 3 && messageText.trim().length >= 10,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                ) { Text("Create support case") }
            }
        } else {
            // Ticket details are drawn only when a conversation is open and the model holds a
            // ticket.
            state.ticket?.let { ticket ->
                if (openTicket) {
                    state.refreshError?.let { item { StatusNote(it, true) } }
                    item {
                        TextButton(onClick = { model.ticket(ticket.optString("id")) }, enabled = !state.busy) { Text("Refresh conversation") }
                    }
                    item {
                        Text(ticket.optString("subject"), style = MaterialTheme.typography.titleLarge)
                        Text(ticket.optString("status"), color = gold)
                    }
                    // An absent messages array becomes an empty list, and the ticket's top-level
                    // message is then shown instead.
                    val msgs = ticket.optJSONArray("messages")?.rows().orEmpty()
                    if (msgs.isEmpty()) item { Text(ticket.optString("message")) }
                    msgs.forEachIndexed { index, m ->
                        item(key = "support-message-${ticket.optString("id")}-$index") {
                            SolidCard {
                                // Any sender value other than "user" is labelled as Support.
                                Text(if (m.optString("from") == "user") "You" else "Support", color = gold)
                                Text(m.optString("text"))
                                Text(displayEventDate(m.optString("at")), color = muted, style = MaterialTheme.typography.labelSmall)
                            }
                        }
                    }
                    // The status is upper-cased first, so "closed" or "Closed" also hides the
                    // reply box; every other status allows replies.
                    if (ticket.optString("status").uppercase() !in listOf("CLOSED")) {
                        item(key = "support-reply-input") {
                            OutlinedTextField(
                                value = reply,
                                onValueChange = { reply = it.take(4_000) },
                                label = { Text("Write a reply") },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 100.dp)
                                    .testTag("support-reply")
                            )
                        }
                        item {
                            Button(
                                onClick = { model.reply(ticket.optString("id"), reply) },
                                enabled = !state.busy && !state.uncertain && reply.isNotBlank()
                            ) { Text("Send reply") }
                        }
                    }
                }
            }
            if (!openTicket) {
                // The empty state appears only when the list is empty, nothing is loading and no
                // error is shown, so a failed load does not claim there are no cases.
                if (state.supportItems.isEmpty() && !state.busy && state.error == null) item { EmptyState("No support cases yet.") }
                state.supportItems.forEach {
                    item {
                        NavigationRow(
                            it.optString("subject"),
                            {
                                // Opens conversation mode, asks the model to load the chosen
                                // ticket by id, and clears any leftover draft.
                                openTicket = true
                                model.ticket(it.optString("id"))
                                reply = ""
                            },
                            "#${it.optString("ticketNumber")} · ${it.optString("status")}"
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun ConnectedRewardsScreen(model: CustomerServicesViewModel, referral: Boolean, onBack: () -> Unit) {
    val state by model.state.collectAsStateWithLifecycle()
    var points by rememberSaveable { mutableStateOf("") }
    // Plain remember, so a pending confirmation dialog closes on recreation, while the typed
    // points and the chosen tab survive.
    var confirmRedeem by remember { mutableStateOf(false) }
    var tab by rememberSaveable { mutableStateOf("Overview") }
    val context = LocalContext.current
    val clipboard = LocalClipboard.current
    val scope = rememberCoroutineScope()
    LaunchedEffect(Unit) { model.rewards() }
    val reward = state.rewards
    // True only when eligible is true and config.enabled is true; missing rewards, eligibility or
    // config all give false through the null chain and the == true check.
    val rewardsEnabled = reward
        ?.takeIf { it.optBoolean("eligible") }
        ?.optJSONObject("config")
        ?.optBoolean("enabled") == true
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        detailHeading(if (referral) "Refer & earn" else "Rewards Hub", onBack = onBack)
        item { JourneyActions(model::rewards, state.busy) }
        if (state.busy) item { Loading() }
        state.error?.let { item { StatusNote(it, true) } }
        state.notice?.let {
            item { StatusNote(it) }
        }
        if (state.uncertain) item {
            StatusNote("Review reward history before submitting another request.", true)
            TextButton(onClick = { model.rewards() }) { Text("Refresh history") }
        }
        // Tabs are hidden in referral mode, and the referral layout ignores the tab value.
        if (!referral) item {
            ChipTabs(listOf("Overview", "Redeem", "History"), tab) { tab = it }
        }
        reward?.let {
            if (referral) {
                item {
                    SectionHeading("Invite friends and earn when they become funded.")
                }
                item {
                    SolidCard {
                        Text("Your referral code", color = muted, style = MaterialTheme.typography.bodySmall)
                        SelectionContainer {
                            Text(it.optString("referralCode"), style = MaterialTheme.typography.headlineMedium)
                        }
                        Button(
                            onClick = { scope.launch { clipboard.setClipEntry(ClipEntry(ClipData.newPlainText("Referral code", it.optString("referralCode")))) } },
                            enabled = it.optString("referralCode").isNotBlank(),
                            modifier = Modifier.fillMaxWidth()
                        ) { Text("Copy referral code") }
                        OutlinedButton(
                            onClick = {
                                val intent = Intent(Intent.ACTION_SEND).apply {
                                    type = "text/plain"
                                    putExtra(Intent.EXTRA_TEXT, "Join me on Gabbar. My referral code is ${it.optString("referralCode")}")
                                }
                                context.startActivity(Intent.createChooser(intent, "Share referral code"))
                            },
                            enabled = it.optString("referralCode").isNotBlank(),
                            modifier = Modifier.fillMaxWidth()
                        ) { Text("Share…") }
                    }
                }
                item {
                    // Missing counts read as 0 through optInt's default.
                    SummaryLine("Invited", it.optInt("invited").toString())
                    SummaryLine("Qualified", it.optInt("qualified").toString())
                    SummaryLine("Rewards earned", it.optInt("earned").toString())
                }
            } else when (tab) {
                "Overview" -> {
                    item {
                        SolidCard {
                            Text("Available points", color = muted)
                            Text(it.optLong("points").toString(), style = MaterialTheme.typography.headlineMedium)
                            SummaryLine("Fee credit", "${it.optString("creditUsdt")} USDT")
                            SummaryLine("Credit used", "${it.optString("spentUsdt")} USDT")
                        }
                    }
                    if (!rewardsEnabled) item {
                        StatusNote("Rewards are not available for this account. Review the rewards disclosure or contact support.", true)
                    }
                    item {
                        val checkin = it.optJSONObject("checkin")
                        Button(
                            onClick = { model.rewardAction("checkin") },
                            enabled = rewardsEnabled && !state.busy && !state.uncertain && checkin?.optBoolean("checkedInToday") != true,
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text(if (checkin?.optBoolean("checkedInToday") == true) "Checked in today" else "Daily check-in")
                        }
                    }
                    item {
                        NavigationRow("Redeem points", { tab = "Redeem" }, "Use points for trading fee credit")
                    }
                }
                "Redeem" -> {
                    item { SummaryLine("Available points", it.optLong("points").toString()) }
                    item {
                        AccountField(
                            "Points to redeem",
                            points,
                            { points = it.filter(Char::isDigit).take(9) },
                            "rewards-points",
                            keyboardType = KeyboardType.Number
                        )
                    }
                    item {
                        Text(
                            "Redeem in multiples of ${it.optJSONObject("config")?.optInt("redemptionPoints", 10_000) ?: 10_000}. Fee credit cannot be withdrawn as cash.",
                            color = muted
                        )
                    }
                    item {
                        // An empty field gives 0 and keeps the button disabled, since the filter
                        // above leaves only digits.
                        val requestedPoints = points.toIntOrNull() ?: 0
                        // An unparsable value becomes Long.MAX_VALUE so the balance check fails;
                        // with 500 typed and a balance of 300, 500 > 300 keeps the button
                        // disabled.
                        val requestedLong = points.toLongOrNull() ?: Long.MAX_VALUE
                        Button(
                            onClick = { confirmRedeem = true },
                            enabled = rewardsEnabled && !state.busy && !state.uncertain && requestedPoints > 0 && requestedLong <= it.optLong("points"),
                            modifier = Modifier.fillMaxWidth()
                        ) { Text("Redeem fee credit") }
                    }
                }
                else -> {
                    // The History tab and any unrecognised tab value both show this list.
                    val history = it.optJSONArray("history")?.rows().orEmpty()
                    if (history.isEmpty()) item { EmptyState("No reward events yet.") }
                    // Inside this loop, it refers to a history row and no longer to the rewards
                    // object.
                    history.forEach {
                        item {
                            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                // Underscores in the kind are shown as spaces, so "DAILY_CHECKIN"
                                // displays as "DAILY CHECKIN".
                                Text(it.optString("kind").replace('_', ' '), style = MaterialTheme.typography.titleSmall)
                                SummaryLine("Points / Credit", "${it.optString("points")} pts · ${it.optString("creditUsdt")} USDT")
                                Text(displayEventDate(it.optString("createdAt")), color = muted, style = MaterialTheme.typography.labelSmall)
                                HorizontalDivider(color = hairline)
                            }
                        }
                    }
                }
            }
        }
    }
    // Drawn outside the list. Confirming closes the dialog, sends the typed points (0 if empty) as
    // a redeem action and clears the field.
    if (confirmRedeem) {
        AlertDialog(
            onDismissRequest = { confirmRedeem = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmRedeem = false
                    model.rewardAction("redeem", points.toIntOrNull() ?: 0)
                    points = ""
                }) { Text("Redeem") }
            },
            dismissButton = { TextButton(onClick = { confirmRedeem = false }) { Text("Cancel") } },
            title = { Text("Confirm rewards redemption") },
            text = { Text("Redeem $points points for fee credit under the current programme rules?") }
        )
    }
}

@Composable
private fun RewardsTab(
    loading: Boolean,
    referralCode: String?,
    activity: List<String>,
    onCopyCode: (String) -> Unit,
    onShareInvite: (String) -> Unit,
    onRedeem: () -> Unit,
    modifier: Modifier,
) {
    var reviewed by remember { mutableStateOf(false) }
    var confirmRedeem by remember { mutableStateOf(false) }
    LazyColumn(modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        if (loading) {
            item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
        }
        item {
            // Redemption is only offered after the rewards history was reviewed
            TextButton({ reviewed = true }, enabled = !reviewed) { Text("I reviewed rewards history") }
        }
        item {
            Text("Invite your friends", style = MaterialTheme.typography.headlineSmall)
            Text("Share your referral code. Rewards are credited when the programme requirements are met.", color = muted)
        }
        // A null code hides the copy and share actions and shows an unavailable note instead.
        if (referralCode != null) {
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button({ onCopyCode(referralCode) }) { Text("Copy code") }
                    OutlinedButton({ onShareInvite(referralCode) }) { Text("Share invite") }
                }
            }
        } else {
            item { StatusNote("Rewards are unavailable or this account does not meet the programme requirements.") }
        }
        item {
            // Only opens the confirmation dialog; no redemption happens until Redeem is chosen
            // there.
            Button({ confirmRedeem = true }, Modifier.fillMaxWidth(), enabled = reviewed) { Text("Review redemption") }
        }
        if (activity.isEmpty()) {
            item { EmptyState("No rewards activity", "Check-ins and redemptions appear here.") }
        } else {
            items(activity) { Text(it) }
        }
    }
    if (confirmRedeem) {
        AlertDialog(
            onDismissRequest = { confirmRedeem = false },
            title = { Text("Redeem points?") },
            confirmButton = { TextButton({ confirmRedeem = false; onRedeem() }) { Text("Redeem") } },
            dismissButton = { TextButton({ confirmRedeem = false }) { Text("Back") } },
        )
    }
}
