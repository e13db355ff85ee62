/*
 * Holds fixed composable content for a deposit flow as vals of function type, so each lambda is
 * created once when the object is first accessed and the same instance is reused at every
 * reference. Icon slots take no receiver. Label slots take RowScope, the receiver that Material3
 * Button content uses. List slots take LazyItemScope, as lazy list item content does. None
 * captures variables, so the output depends only on the current theme and the fixed strings.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.History
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.brilelia.nativeapp.ui.design.StatusNote
import com.brilelia.nativeapp.ui.design.gold

/** Shared composable lambdas used by the deposit flow screens. */
internal object ComposableSingletonsNativeDepositFlow {
    internal val `lambda$_813239123`: @Composable () -> Unit = { Icon(imageVector = Icons.Outlined.ArrowBack, contentDescription = "Back") }

    internal val `lambda$_498467370`: @Composable () -> Unit = { Icon(imageVector = Icons.Outlined.History, contentDescription = "Deposit history") }

    internal val `lambda$304243272`: @Composable RowScope.() -> Unit = { Text(text = "Retry") }

    internal val `lambda$_933031205`: @Composable RowScope.() -> Unit = { Text(text = "Open history") }

    internal val `lambda$1374166852`: @Composable RowScope.() -> Unit = { Text(text = "I checked history") }

    /**
     * Style comes from MaterialTheme, so it follows whichever theme encloses the call.
     */
    internal val `lambda$2142816229`: @Composable LazyItemScope.() -> Unit = { Text(text = "Popular", style = MaterialTheme.typography.titleMedium) }

    /**
     * Uses StatusNote's default for its second parameter, unlike the unavailable-network note
     * below, which passes true.
     */
    internal val `lambda$39541184`: @Composable LazyItemScope.() -> Unit = { StatusNote("The sending and receiving networks must match.") }

    internal val `lambda$35668581`: @Composable LazyItemScope.() -> Unit = { StatusNote("Deposits on this network are currently unavailable.", true) }

    /**
     * Tint is fixed to the gold design color instead of the icon's default content color.
     */
    internal val `lambda$918475788`: @Composable () -> Unit = { Icon(imageVector = Icons.Outlined.ContentCopy, contentDescription = "Copy deposit address", tint = gold) }

    internal val `lambda$3577722`: @Composable RowScope.() -> Unit = { Text(text = "Copy memo / tag") }

    internal val `lambda$_565280420`: @Composable RowScope.() -> Unit = { Text(text = "Share Address", fontWeight = FontWeight.SemiBold) }

    internal val `lambda$_115337294`: @Composable RowScope.() -> Unit = { Text(text = "Continue") }
}
