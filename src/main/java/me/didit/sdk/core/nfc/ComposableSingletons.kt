/*
 * Holds the label content for CoreOnlyNfcRenderer's close button: one text showing the shared
 * close string.
 */
package me.didit.sdk.core.nfc

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import me.didit.sdk.R

internal val lambda1: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.common_close))
}
