/*
 * Holds the close icon as a single composable val, created once and reused, whose content
 * description gives screen readers a label for the dismiss action.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/** Shared composable lambdas used by the notice host. */
internal object ComposableSingletonsNativeNoticeHost {
    internal val `lambda$1290524660`: @Composable () -> Unit = { Icon(imageVector = Icons.Outlined.Close, contentDescription = "Dismiss notification") }
}
