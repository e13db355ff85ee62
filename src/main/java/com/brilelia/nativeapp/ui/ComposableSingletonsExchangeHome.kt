/*
 * Keeps the fixed pieces of the exchange home screen as shared composable lambdas. Two are
 * full-width gold progress bars and one is a column-heading row, all written for lazy list items.
 * The other three are row-scoped labels for a refresh action and two "view" links. The receiver
 * type sets where each piece can run: `LazyItemScope` pieces only inside a lazy list item, and
 * `RowScope` pieces only inside a Row. They hold no state and read only theme typography and the
 * design colours.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.brilelia.nativeapp.ui.design.gold
import com.brilelia.nativeapp.ui.design.muted

// Shared slot contents of the exchange home screen
object ComposableSingletonsExchangeHome {
    /**
     * No progress value is passed, so the bar is indeterminate and keeps animating until the
     * caller stops showing this item.
     */
    internal val `lambda$1413932031`: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = gold)
    }

    internal val `lambda$_1897983533`: @Composable RowScope.() -> Unit = {
        Text(text = "Refresh account")
    }

    /**
     * The caller's Row lays the text and chevron out left to right. The icon's null description
     * leaves the text alone to label the link for accessibility.
     */
    internal val `lambda$_207362837`: @Composable RowScope.() -> Unit = {
        Text(
            text = "View portfolio",
            style = MaterialTheme.typography.bodySmall,
            color = muted,
        )
        Icon(
            imageVector = Icons.Outlined.ChevronRight,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = muted,
        )
    }

    // Column headings of the market list
    internal val `lambda$1314468383`: @Composable LazyItemScope.() -> Unit = {
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 2.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // `weight(1f)` gives the name all the width left after the two fixed columns (100 + 86
            // = 186 dp). On a 360 dp row this gives the name 174 dp.
            Text(
                text = "Name",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.labelSmall,
                color = muted,
            )
            // End alignment keeps prices lined up on their right edge, whatever their length.
            Text(
                text = "Last price",
                modifier = Modifier.width(100.dp),
                textAlign = TextAlign.End,
                style = MaterialTheme.typography.labelSmall,
                color = muted,
            )
            Text(
                text = "24h change",
                modifier = Modifier.width(86.dp),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.labelSmall,
                color = muted,
            )
        }
    }

    /**
     * Draws the same indeterminate gold bar as `lambda$1413932031`, but as a separate value.
     */
    internal val `lambda$2067794856`: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = gold)
    }

    /**
     * The icon sets no tint, so it takes the content colour from the surrounding composition.
     */
    internal val `lambda$1435534702`: @Composable RowScope.() -> Unit = {
        Text(text = "View more")
        Icon(imageVector = Icons.Outlined.ChevronRight, contentDescription = null, modifier = Modifier.size(18.dp))
    }
}
