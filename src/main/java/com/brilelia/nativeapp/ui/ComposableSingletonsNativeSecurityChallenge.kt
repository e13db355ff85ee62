/*
 * Holds the single Cancel label as a composable lambda created on first access to the object and
 * then reused, so each caller receives the same instance.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Shared button label for the native security challenge.
 */
internal object ComposableSingletonsNativeSecurityChallenge {
    /**
     * Meant for a row-scoped content slot such as a button's; the body takes no inputs, so it
     * always draws the same text.
     */
    internal val `lambda$-469185753`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -469185753,
        false,
        @Composable fun RowScope.() {
            androidx.compose.material3.Text("Cancel")
        },
    ) as @Composable RowScope.() -> Unit
}
