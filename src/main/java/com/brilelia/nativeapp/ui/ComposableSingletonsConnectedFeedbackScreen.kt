/*
 * Holds fixed pieces of composable UI as shared lambda values: a full-width progress bar, a rating
 * question, an empty-state message and short labels. Each value is built once with the object, so
 * every use receives the same lambda instance.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.brilelia.nativeapp.ui.design.muted

internal object ComposableSingletonsConnectedFeedbackScreen {
    /**
     * The LazyItemScope receiver lets this serve as lazy list item content, and with no progress
     * value given the bar is indeterminate.
     */
    val `lambda$-319198824`: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }

    val recommendationQuestion: @Composable LazyItemScope.() -> Unit = {
        Text(text = "How likely are you to recommend Gabbar?", style = MaterialTheme.typography.titleMedium)
    }

    /**
     * The muted color comes from the design package, not the theme.
     */
    val `lambda$-1601400836`: @Composable LazyItemScope.() -> Unit = {
        Text(text = "No feedback submitted", color = muted)
    }

    /**
     * The RowScope receiver matches Material button content, which lays out its children in a row.
     */
    val reviewedFeedbackLabel: @Composable RowScope.() -> Unit = {
        Text(text = "I reviewed my feedback")
    }

    val removeLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Remove")
    }

    val backLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Back")
    }

    val reviewFeedbackLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Review feedback")
    }

    /**
     * With no receiver, this fits slots typed as a plain composable lambda.
     */
    val `lambda$1261410969`: @Composable () -> Unit = {
        Text(text = "Submit feedback?")
    }

    val submitLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Submit")
    }

    val `lambda$-408289713`: @Composable () -> Unit = {
        Text(text = "Tell us what could be better")
    }
}
