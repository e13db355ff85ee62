/*
 * Stores a composable lambda with an empty body, so invoking it emits nothing.
 */
package me.didit.sdk.features.idmethods.ui

import androidx.compose.runtime.Composable

object ComposableSingletonsIdMethodComponentsKt {
    internal val lambda1: @Composable () -> Unit = @Composable {
    }
}
