/*
 * Reusable button content that composes into a Row: two lambdas that emit nothing and a deposit
 * lambda that lays out an 18 dp add icon, an 8 dp gap and a semibold "Deposit / Add funds" label,
 * with no content description on the icon because the label beside it carries the meaning.
 */
package com.brilelia.nativeapp.ui.design

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Shared composable row lambdas used by the exchange components. */
object ComposableSingletonsExchangeComponents {
    /**
     * Composes no children, so a row or button given it shows nothing inside.
     */
    internal val `lambda$-1598453260`: @Composable RowScope.() -> Unit = {}

    /**
     * Also composes no children.
     */
    internal val `lambda$-1991875707`: @Composable RowScope.() -> Unit = {}

    /** Deposit button content: add icon, a small gap, then the label. */
    internal val depositButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.Add, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text("Deposit / Add funds", fontWeight = FontWeight.SemiBold)
    }
}
