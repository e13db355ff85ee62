package com.brilelia.nativeapp.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brilelia.nativeapp.feature.account.AccountNotification
import com.brilelia.nativeapp.feature.account.NotificationsViewModel
import com.brilelia.nativeapp.ui.design.ChipTabs
import com.brilelia.nativeapp.ui.design.StatusNote
import com.brilelia.nativeapp.ui.design.detailHeading
import com.brilelia.nativeapp.ui.design.gold
import com.brilelia.nativeapp.ui.design.hairline
import com.brilelia.nativeapp.ui.design.ink
import com.brilelia.nativeapp.ui.design.muted

@Composable
fun ConnectedNotificationsScreen(
    model: NotificationsViewModel,
    onBack: () -> Unit,
) {
    val state by model.state.collectAsStateWithLifecycle()
    // Holds a copy of the tapped row, so the sheet does not update when state.rows changes. It
    // uses remember, so an open sheet is not restored after the activity is recreated.
    var selected by remember { mutableStateOf<AccountNotification?>(null) }
    // Runs once when the screen enters composition, not on every recomposition, because the key is
    // constant.
    LaunchedEffect(Unit) { model.refresh() }
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("connected-notifications"),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        detailHeading("Notifications", onBack = onBack)
        item {
            Row(verticalAlignment = Alignment.Top) {
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    val tabs = listOf("All", "Unread")
                    ChipTabs(
                        tabs = tabs,
                        selected = if (state.unreadOnly) "Unread" else "All",
                        onSelected = { model.refresh(unreadOnly = it == "Unread") },
                    )
                }
                JourneyRefresh({ model.refresh() }, state.busy)
            }
        }
        if (state.busy) {
            item { Text("Loading notifications.", color = muted, style = MaterialTheme.typography.bodySmall) }
        }
        state.error?.let { item { StatusNote(it, error = true) } }
        // Shown only when not loading and there is no error, so it never appears alongside the
        // loading text or the error note.
        if (!state.busy && state.rows.isEmpty() && state.error == null) {
            item {
                Text("No notifications to show.", color = muted, style = MaterialTheme.typography.bodySmall)
            }
        }
        // Rows are keyed by id, so ids must be unique within state.rows; a duplicate key makes
        // LazyColumn throw.
        items(state.rows, key = { it.id }) { notification ->
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { selected = notification }
                    .padding(vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(
                    notification.title,
                    style = MaterialTheme.typography.titleSmall,
                    color = if (notification.read) ink else gold,
                )
                Text(
                    notification.message,
                    style = MaterialTheme.typography.bodySmall,
                    color = muted,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    displayEventDate(notification.date),
                    style = MaterialTheme.typography.labelSmall,
                    color = muted,
                )
            }
            HorizontalDivider(color = hairline.copy(alpha = .5f))
        }
    }
    // The sheet is outside the list, so it does not scroll with the rows and appears only while a
    // row is selected.
    selected?.let { notification ->
        ProductDetailSheet(
            title = notification.title,
            onDismiss = { selected = null },
        ) {
            Text(
                displayEventDate(notification.date),
                style = MaterialTheme.typography.bodySmall,
                color = muted,
            )
            Text(notification.message)
            if (!notification.read) {
                // Tapping closes the sheet right away instead of waiting for the row to show as
                // read. The button is disabled while state.busy is true.
                Button(
                    onClick = {
                        model.markRead(notification.id)
                        selected = null
                    },
                    enabled = !state.busy,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Mark read") }
            }
        }
    }
}
