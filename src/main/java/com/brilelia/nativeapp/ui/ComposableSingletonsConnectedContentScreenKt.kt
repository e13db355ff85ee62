/*
 * Keeps two fixed list-item lambdas in an object so a lazy list can reuse them: a full-width
 * indeterminate progress bar and an empty-content placeholder.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.brilelia.nativeapp.ui.design.EmptyState

internal object ComposableSingletonsConnectedContentScreenKt {
    /**
     * Takes no progress value, so the bar animates indefinitely.
     */
    val lambda_1602422833: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }

    val lambda_minus1090097986: @Composable LazyItemScope.() -> Unit = {
        EmptyState(
            title = "No published content",
            text = "Try refreshing or changing your search.",
        )
    }
}
