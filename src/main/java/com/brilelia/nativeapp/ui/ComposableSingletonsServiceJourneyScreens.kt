/*
 * Holds the heading block for the service journey screens as one lazy list item lambda, built once
 * on first access to the object and then reused.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import com.brilelia.nativeapp.ui.design.muted

/**
 * Shared header item for the service journey screens.
 */
internal object ComposableSingletonsServiceJourneyScreens {
    /**
     * The LazyItemScope receiver means it is passed as an item's content in a lazy list; both Text
     * calls run inside that one item, title first.
     */
    internal val `lambda$1148235549`: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(
        1148235549,
        false,
        @Composable fun LazyItemScope.() {
            Text(text = "Control your data and account", style = MaterialTheme.typography.titleLarge)
            // The muted color marks this line as secondary to the titleLarge heading above.
            Text(text = "Download your records or review how Gabbar handles your information.", color = muted)
        },
    ) as @Composable LazyItemScope.() -> Unit
}
