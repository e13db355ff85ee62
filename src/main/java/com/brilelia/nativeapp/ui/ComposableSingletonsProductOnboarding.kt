/*
 * Keeps the Get started and Sign in labels as composable lambdas that are created on first access
 * to the object and reused afterwards. Both labels are set at 14.sp and take their colors from
 * IntroMuted and IntroGold.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.unit.sp

/**
 * Shared button labels for the product onboarding.
 */
internal object ComposableSingletonsProductOnboarding {
    /**
     * The muted color sets this label apart from the gold Sign in label below.
     */
    internal val `lambda$1840960616`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        1840960616,
        false,
        @Composable fun RowScope.() {
            androidx.compose.material3.Text(
                "Get started",
                color = IntroMuted,
                fontSize = 14.sp,
            )
        },
    ) as @Composable RowScope.() -> Unit
    /**
     * Gold marks this label as the accented one of the pair.
     */
    internal val `lambda$1902712163`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        1902712163,
        false,
        @Composable fun RowScope.() {
            androidx.compose.material3.Text(
                "Sign in",
                color = IntroGold,
                fontSize = 14.sp,
            )
        },
    ) as @Composable RowScope.() -> Unit
}
