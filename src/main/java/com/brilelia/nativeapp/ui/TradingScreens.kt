/*
 * Renders the futures screen as a scrolling list of two fixed panels: a Futures heading over an
 * unavailable-product notice, then a positions card that always reads empty.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.brilelia.nativeapp.feature.preview.PreviewSnapshot
import com.brilelia.nativeapp.ui.design.SectionHeading
import com.brilelia.nativeapp.ui.design.SolidCard
import com.brilelia.nativeapp.ui.design.muted

@Composable
fun FuturesScreen(snapshot: PreviewSnapshot?, onSignIn: () -> Unit) {
    // ScreenPadding insets the list, and items sit 16 dp apart, wider than the 8 dp gap inside the
    // heading panel.
    LazyColumn(contentPadding = ScreenPadding, verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // Item order sets screen order, so the product notice appears above positions.
        item { DerivativesPanel() }
        item { PositionsPanel() }
    }
}

/** The futures product, which the app does not offer yet. */
@Composable
private fun DerivativesPanel() {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionHeading("Futures")
        UnavailableProduct("Futures")
    }
}

/** Open futures positions: none while futures are not offered. */
@Composable
private fun PositionsPanel() {
    SolidCard {
        Text("Positions", style = MaterialTheme.typography.titleMedium)
        // Muted small text marks the empty state below the titleMedium heading.
        Text("No open positions.", color = muted, style = MaterialTheme.typography.bodySmall)
    }
}
