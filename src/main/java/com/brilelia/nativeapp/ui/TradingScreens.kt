package com.brilelia.nativeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.brilelia.nativeapp.feature.preview.PreviewSnapshot

@Composable
fun FuturesScreen(snapshot: PreviewSnapshot?, onSignIn: () -> Unit) {
    // A scrolling list of panels with the shared screen padding and 16 dp between them.
    LazyColumn(contentPadding = ScreenPadding, verticalArrangement = Arrangement.spacedBy(16.dp)) {
        item { DerivativesPanel() }
        item { PositionsPanel() }
    }
}
