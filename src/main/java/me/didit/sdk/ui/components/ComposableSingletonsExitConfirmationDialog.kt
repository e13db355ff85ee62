package me.didit.sdk.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import me.didit.sdk.R
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Slot lambdas for the exit dialog. Texts resolve through stringResource during composition, so
 * they follow the current locale. Title and description fill the width, so the centred alignment
 * spans the whole dialog rather than the text's own bounds.
 */
internal object ComposableSingletonsExitConfirmationDialog {
    /** Label of the exit button. */
    var `lambda-1`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.exit_confirmation_exit),
            style = DiditTypography.button,
        )
    }

    /** Dialog title. */
    var `lambda-2`: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.exit_confirmation_title),
            textAlign = TextAlign.Center,
            style = DiditTypography.title,
            color = ThemeManager.primary,
            modifier = Modifier.fillMaxWidth(),
        )
    }

    /** Dialog description. */
    var `lambda-3`: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.exit_confirmation_description),
            textAlign = TextAlign.Center,
            style = DiditTypography.body,
            color = ThemeManager.secondary,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
