/*
 * Holds two fixed button labels, Retry and Back, as composable lambdas that are built once when
 * the object is first accessed, so callers pass the same instance on every recomposition.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Shared button labels for the native policy dialog.
 */
internal object ComposableSingletonsNativePolicyDialog {
    /**
     * The RowScope receiver lets this body fill a row-scoped slot such as a button's content; the
     * number is its key and false is its tracked flag.
     */
    internal val `lambda$1023568355`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        1023568355,
        false,
        @Composable fun RowScope.() {
            androidx.compose.material3.Text("Retry")
        },
    ) as @Composable RowScope.() -> Unit
    internal val `lambda$1159305973`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        1159305973,
        false,
        @Composable fun RowScope.() {
            androidx.compose.material3.Text("Back")
        },
    ) as @Composable RowScope.() -> Unit
}
