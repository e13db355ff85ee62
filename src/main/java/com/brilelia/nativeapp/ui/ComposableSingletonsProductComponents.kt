/*
 * Keeps a set of fixed icons and one Done label as composable lambdas, each built once on first
 * access to the object and then reused by every caller. Icons take their tint from the gold and
 * muted colors of the design package. The Refresh icons differ only in size, and the Search icon
 * carries no description.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brilelia.nativeapp.ui.design.gold
import com.brilelia.nativeapp.ui.design.muted

/**
 * Shared icons and button labels for the product components.
 */
internal object ComposableSingletonsProductComponents {
    /**
     * Plain content with no receiver, so it fits a slot typed as a composable unit lambda; it is
     * the only icon here tinted gold rather than muted.
     */
    internal val `lambda$1342252866`: @Composable () -> Unit = composableLambdaInstance(
        1342252866,
        false,
        @Composable fun() {
            Icon(
                imageVector = Icons.Outlined.History,
                contentDescription = "Transaction history",
                tint = gold,
            )
        },
    ) as @Composable () -> Unit
    /**
     * Row-scoped like the other labels, so it fits a button's content slot.
     */
    internal val `lambda$-554774725`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        -554774725,
        false,
        @Composable fun RowScope.() {
            androidx.compose.material3.Text("Done")
        },
    ) as @Composable RowScope.() -> Unit
    /**
     * Same icon, tint and description as the lambda that follows; each has its own key, so the two
     * are separate instances.
     */
    internal val `lambda$-1363451563`: @Composable () -> Unit = composableLambdaInstance(
        -1363451563,
        false,
        @Composable fun() {
            Icon(
                imageVector = Icons.Outlined.Refresh,
                contentDescription = "Refresh",
                tint = muted,
            )
        },
    ) as @Composable () -> Unit
    internal val `lambda$917440121`: @Composable () -> Unit = composableLambdaInstance(
        917440121,
        false,
        @Composable fun() {
            Icon(
                imageVector = Icons.Outlined.Refresh,
                contentDescription = "Refresh",
                tint = muted,
            )
        },
    ) as @Composable () -> Unit
    internal val `lambda$1500089`: @Composable () -> Unit = composableLambdaInstance(
        1500089,
        false,
        @Composable fun() {
            // A null contentDescription leaves the icon without a label for accessibility
            // services, so nearby text has to carry its meaning.
            Icon(
                imageVector = Icons.Outlined.Search,
                contentDescription = null,
                tint = muted,
            )
        },
    ) as @Composable () -> Unit
    internal val `lambda$1159250352`: @Composable () -> Unit = composableLambdaInstance(
        1159250352,
        false,
        @Composable fun() {
            // The fixed 20.dp size sets this Refresh icon apart from the other two, which take
            // Icon's default size.
            Icon(
                imageVector = Icons.Outlined.Refresh,
                contentDescription = "Refresh",
                modifier = Modifier.size(20.dp),
                tint = muted,
            )
        },
    ) as @Composable () -> Unit
}
