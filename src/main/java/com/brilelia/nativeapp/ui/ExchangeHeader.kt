package com.brilelia.nativeapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.SupportAgent
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.brilelia.nativeapp.ui.design.gold
import com.brilelia.nativeapp.ui.design.muted
import com.brilelia.nativeapp.ui.design.raised

/** Size of the header's action icons. */
private val primaryHeadlineSize = 24.dp

/** The brand accent, on the profile icon only. */
private val accent = gold

/**
 * The Exchange top header: the logo/profile button on the left, support and notifications
 * actions on the right, and an optional full-width tappable search row beneath it.
 * All three actions and the search row are wired to callbacks, so the header does not own
 * navigation state.
 */
@Composable
fun ExchangeHeader(
    onSearch: () -> Unit,
    onProfile: () -> Unit,
    onSupport: () -> Unit,
    onNotifications: () -> Unit,
    // When false the search row is hidden.
    showSearch: Boolean = true,
) {
    // The 16dp horizontal padding applies to both the action row and the search row.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .testTag("exchange-header"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Each button is 48dp, so the 56dp minimum leaves about 4dp above and below the centred
        // icons.
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // `user` icon button on the left, opening the profile.
            IconButton(
                onClick = onProfile,
                modifier = Modifier.size(48.dp).testTag("gabbar-logo"),
            ) {
                // Only the profile icon uses the accent tint; the other actions are muted.
                ReferenceIcon(
                    "user",
                    Modifier.size(primaryHeadlineSize),
                    tint = accent,
                )
            }
            // The weighted spacer takes all leftover width, which pushes support and notifications
            // to the trailing edge while profile stays at the start.
            Spacer(Modifier.weight(1f))
            // Support action between profile and notifications.
            IconButton(onClick = onSupport, modifier = Modifier.size(48.dp)) {
                Icon(
                    imageVector = Icons.Outlined.SupportAgent,
                    contentDescription = "Support",
                    modifier = Modifier.size(primaryHeadlineSize),
                    tint = muted,
                )
            }
            // `bell` icon button on the far right of the header.
            IconButton(onClick = onNotifications, modifier = Modifier.size(48.dp)) {
                ReferenceIcon("bell", Modifier.size(primaryHeadlineSize), tint = muted)
            }
        }
        // The clickable modifier comes after background and before padding, so the tap target
        // covers the whole rounded row, including its 12dp side padding.
        if (showSearch) {
            // Full-width search row with a trailing chevron — a button.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .background(raised, RoundedCornerShape(10.dp))
                    .testTag("global-search-open")
                    .clickable(role = Role.Button, onClick = onSearch)
                    .padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // No description here because the visible label already names the action.
                Icon(
                    Icons.Outlined.Search,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = muted,
                )
                // The weight lets the label fill the space between the icons and keeps the chevron
                // at the trailing edge.
                Text(
                    "Search coins or pairs",
                    modifier = Modifier.weight(1f),
                    color = muted,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Icon(
                    Icons.Outlined.ChevronRight,
                    contentDescription = "Search coins or pairs",
                    modifier = Modifier.size(18.dp),
                    tint = muted,
                )
            }
        }
        // This gap is always added, so with search hidden it sits directly under the action row.
        Spacer(Modifier.height(12.dp))
    }
}
