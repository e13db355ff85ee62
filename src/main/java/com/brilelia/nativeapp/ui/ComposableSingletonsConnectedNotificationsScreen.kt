/*
 * Holds three fixed composable blocks for the notifications screen: a progress row, an empty state
 * and a "Mark as read" label. Each is built once in a private field and handed out through a
 * getter, so every call returns the same lambda instance.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.brilelia.nativeapp.ui.design.EmptyState

/**
 * INTERNAL — lambda wrappers for [ConnectedNotificationsScreen].
 */
internal object ComposableSingletonsConnectedNotificationsScreen {
    // Loading row shown while notifications are fetched.
    private val `lambda$_1407964231`: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    }

    /**
     * The LazyItemScope receiver means this block can only run as the content of a lazy list item.
     */
    private val `lambda$702816432`: @Composable LazyItemScope.() -> Unit = {
        EmptyState("You're all caught up", "Account updates and trading notifications appear here.")
    }

    private val `lambda$_1062587807`: @Composable RowScope.() -> Unit = {
        Text(text = "Mark as read")
    }

    /**
     * JvmName gives the getter a JVM name ending in "$app", while Kotlin code calls it by its
     * backticked name.
     */
    @JvmName(name = "getLambda\$_1407964231\$app")
    public fun `getLambda$_1407964231`(): @Composable LazyItemScope.() -> Unit = `lambda$_1407964231`

    @JvmName(name = "getLambda\$702816432\$app")
    public fun `getLambda$702816432`(): @Composable LazyItemScope.() -> Unit = `lambda$702816432`

    @JvmName(name = "getLambda\$_1062587807\$app")
    public fun `getLambda$_1062587807`(): @Composable RowScope.() -> Unit = `lambda$_1062587807`
}
