/*
 * Holds five fixed composable lambdas as shared instances in one object: a full-width linear
 * progress bar for a lazy list item and four button texts. Each property is built once, so every
 * use receives the same lambda.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal object ComposableSingletonsConnectedFiatScreenKt {
    @JvmField
    internal val progressIndicatorItemLambda: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }

    /**
     * The RowScope receiver means these run only as row-scoped content, such as a Material 3
     * button's content slot.
     */
    @JvmField
    internal val reviewHistoryButtonLambda: @Composable RowScope.() -> Unit = {
        Text(text = "I reviewed history")
    }

    @JvmField
    internal val saveAnswersButtonLambda: @Composable RowScope.() -> Unit = {
        Text(text = "Save answers")
    }

    @JvmField
    internal val backButtonLambda: @Composable RowScope.() -> Unit = {
        Text(text = "Back")
    }

    @JvmField
    internal val confirmButtonLambda: @Composable RowScope.() -> Unit = {
        Text(text = "Confirm")
    }
}
