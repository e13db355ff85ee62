package com.brilelia.nativeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.brilelia.nativeapp.ui.design.EmptyState
import com.brilelia.nativeapp.ui.design.StatusNote
import com.brilelia.nativeapp.ui.design.muted

@Composable
private fun SupportTab(
    cases: SupportCasesState,
    onCreate: (String) -> Unit,
    onUpdate: (String, String) -> Unit,
    onRefresh: () -> Unit,
    modifier: Modifier,
) {
    var message by remember { mutableStateOf("") }
    var reply by remember { mutableStateOf("") }
    // Once set, this stays true while the composable remains in composition, because the button
    // that sets it disables itself.
    var reviewed by remember { mutableStateOf(false) }
    // Only the first case of a Ready list gets a conversation. This is null while Idle, Loading,
    // on Error or for an empty list, and then no conversation section is shown.
    val selected = (cases as? SupportCasesState.Ready)?.items?.firstOrNull()
    LazyColumn(modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        when (cases) {
            // Idle shows the same progress bar as Loading.
            SupportCasesState.Idle,
            SupportCasesState.Loading ->
                item { LinearProgressIndicator(Modifier.fillMaxWidth()) }

            is SupportCasesState.Error ->
                item { StatusNote(cases.message, true) }

            is SupportCasesState.Ready ->
                if (cases.items.isEmpty()) {
                    item { EmptyState("No support cases", "Create a case when you need help with your account.") }
                } else {
                    // take(10) keeps at most the first 10 characters of createdAt. A shorter
                    // string is shown whole.
                    item { Section("Cases") { Row { cases.items.forEach { Pill(it.subject, "${it.status.label} · ${it.createdAt.take(10)}") } } } }
                }
        }
        item {
            // A new case can only be submitted after the existing cases were reviewed
            TextButton({ reviewed = true }, enabled = !reviewed) { Text("I reviewed my cases") }
        }
        item {
            // Input is cut to 2,000 characters. A 2,500-character paste keeps only its first
            // 2,000. The field is disabled only while Loading, so Idle and Error still accept
            // typing.
            OutlinedTextField(message, { message = it.take(2_000) }, label = { Text("Describe your issue") }, minLines = 4, enabled = cases !is SupportCasesState.Loading, modifier = Modifier.fillMaxWidth())
        }
        item {
            Text(
                "Your case and replies are sent to Gabbar support using your signed-in account.",
                color = muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        item {
            // Submitting needs three things: the cases are not Loading, the review button has been
            // pressed, and the message is not blank. A message of only spaces keeps it disabled.
            Button({ onCreate(message) }, Modifier.fillMaxWidth(), enabled = cases !is SupportCasesState.Loading && reviewed && message.isNotBlank()) { Text("Submit case") }
        }
        item {
            selected?.let { current ->
                Section("Conversation") {
                    TextButton(onRefresh) { Text("Refresh conversation") }
                    current.messages.forEach {
                        Text(it.message)
                        // take(16) keeps at most the first 16 characters of createdAt.
                        Text(it.createdAt.take(16), color = muted, style = MaterialTheme.typography.bodySmall)
                        HorizontalDivider()
                    }
                    OutlinedTextField(reply, { reply = it.take(2_000) }, label = { Text("Reply") }, minLines = 3, modifier = Modifier.fillMaxWidth())
                    // The reply goes to the id of the first case, and the field is emptied right
                    // after the callback is invoked.
                    Button({ onUpdate(current.id, reply); reply = "" }, Modifier.fillMaxWidth(), enabled = reply.isNotBlank()) { Text("Send reply") }
                }
            }
        }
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
            // This depends only on the review flag, not on loading or on whether a referral code
            // exists.
            Button({ confirmRedeem = true }, Modifier.fillMaxWidth(), enabled = reviewed) { Text("Review redemption") }
        }
        if (activity.isEmpty()) {
            item { EmptyState("No rewards activity", "Check-ins and redemptions appear here.") }
        } else {
            items(activity) { Text(it) }
        }
    }
    // The dialog is drawn outside the list. Confirming closes it before onRedeem runs.
    if (confirmRedeem) {
        AlertDialog(
            onDismissRequest = { confirmRedeem = false },
            title = { Text("Redeem points?") },
            confirmButton = { TextButton({ confirmRedeem = false; onRedeem() }) { Text("Redeem") } },
            dismissButton = { TextButton({ confirmRedeem = false }) { Text("Back") } },
        )
    }
}
