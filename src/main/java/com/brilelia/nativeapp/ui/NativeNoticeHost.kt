/*
 * Shows the first pending spot notice as a popup at the top of the screen. SpotNoticeOverlay reads
 * the view model's state and passes the head of the notice list to NativeNoticeHost, along with
 * the model's dismiss function. Every way of closing the popup reports the notice id through
 * onDismiss: the timeout, the close button, or the popup's own dismiss request.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brilelia.nativeapp.feature.spot.SpotNotice
import com.brilelia.nativeapp.feature.spot.SpotViewModel
import com.brilelia.nativeapp.ui.design.muted
import com.brilelia.nativeapp.ui.design.negative
import com.brilelia.nativeapp.ui.design.positive
import com.brilelia.nativeapp.ui.design.raised
import kotlinx.coroutines.delay

@Composable
fun SpotNoticeOverlay(model: SpotViewModel) {
    val state = model.state.collectAsStateWithLifecycle().value
    NativeNoticeHost(
        notice = state.notices.firstOrNull(),
        onDismiss = model::dismissNotice,
    )
}

@Composable
fun NativeNoticeHost(notice: SpotNotice?, onDismiss: (Long) -> Unit) {
    // Returning before the effect means a null notice removes the effect from composition, which
    // cancels any pending timer.
    if (notice == null) return
    // The effect is keyed on the id. Recomposing the same notice keeps its running timer, while a
    // notice with a new id cancels the old timer and starts a fresh one.
    LaunchedEffect(notice.id) {
        // Error notices stay for 8 seconds and all others for 5.
        delay(if (notice.error) 8_000L else 5_000L)
        onDismiss(notice.id)
    }
    // With default Popup properties, a back press or a touch outside the popup also dismisses it.
    Popup(alignment = Alignment.TopCenter, onDismissRequest = { onDismiss(notice.id) }) {
        // The status bar inset and 12dp margin apply first; the width is then capped at 480dp and
        // filled up to that cap. The polite live region lets screen readers announce the notice
        // without interrupting.
        Surface(
            modifier = Modifier
                .statusBarsPadding()
                .padding(12.dp)
                .widthIn(max = 480.dp)
                .fillMaxWidth()
                .testTag("native-order-notice")
                .semantics { liveRegion = LiveRegionMode.Polite },
            color = raised,
            shape = MaterialTheme.shapes.medium,
            shadowElevation = 8.dp,
        ) {
            Row(
                modifier = Modifier.padding(start = 16.dp, top = 8.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Icon(
                    if (notice.error) Icons.Outlined.ErrorOutline else Icons.Outlined.CheckCircle,
                    contentDescription = null,
                    tint = if (notice.error) negative else positive,
                )
                // Weight 1 gives the texts the leftover width, which keeps the close button at the
                // end of the row.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(notice.title, style = MaterialTheme.typography.titleSmall)
                    Text(notice.body, style = MaterialTheme.typography.bodySmall, color = muted)
                }
                IconButton(onClick = { onDismiss(notice.id) }) {
                    Icon(Icons.Outlined.Close, contentDescription = "Dismiss notification")
                }
            }
        }
    }
}
