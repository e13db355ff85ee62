/*
 * Holds two composable lambdas for the document upload card, both drawing the same delete icon
 * tinted with ThemeManager.pillText and labelled with the remove string.
 */
package me.didit.sdk.features.document.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import me.didit.sdk.R
import me.didit.sdk.ui.theme.ThemeManager

/* Shared composable lambdas used by the document upload card */
object ComposableSingletonsDocumentUploadCard {
    /**
     * With no modifier given, the icon keeps the default size of Icon.
     */
    internal val `lambda-1`: @Composable () -> Unit = { Icon(
    Icons.Default.Delete,
    contentDescription = stringResource(id = R.string.common_remove),
    tint = ThemeManager.pillText
    ) }

    /**
     * Same content as lambda-1, but a separate value, so editing one leaves the other unchanged.
     */
    internal val `lambda-2`: @Composable () -> Unit = { Icon(
    Icons.Default.Delete,
    contentDescription = stringResource(id = R.string.common_remove),
    tint = ThemeManager.pillText
    ) }
}
