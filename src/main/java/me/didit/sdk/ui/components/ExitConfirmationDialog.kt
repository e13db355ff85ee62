/*
 * Shows a modal confirmation that asks whether to leave the flow, built on SdkAlertDialog with a
 * centered, themed title and description and two stacked full-width buttons. The exit button calls
 * onExit, and the stay button calls onStay. A dismiss request of the dialog also calls onStay. The
 * composable keeps no visibility state of its own, so the caller decides when it is shown and must
 * remove it in response to either callback.
 */
package me.didit.sdk.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import me.didit.sdk.R
import me.didit.sdk.ui.theme.DiditColors
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

@Composable
fun ExitConfirmationDialog(
    onExit: () -> Unit,
    onStay: () -> Unit,
) {
    val shape = RoundedCornerShape(DiditDimensions.radiusPanel)
    val background = ThemeManager.background

    // Any dismiss request is routed to onStay, so closing the dialog without pressing a button
    // never exits the flow.
    SdkAlertDialog(
        onDismissRequest = onStay,
        properties = null,
        shape = shape,
        containerColor = background,
        title = {
            Text(
                text = stringResource(R.string.exit_confirmation_title),
                textAlign = TextAlign.Center,
                style = DiditTypography.title,
                color = ThemeManager.primary,
                modifier = Modifier.fillMaxWidth(),
            )
        },
        text = {
            Text(
                text = stringResource(R.string.exit_confirmation_description),
                textAlign = TextAlign.Center,
                style = DiditTypography.body,
                color = ThemeManager.secondary,
                modifier = Modifier.fillMaxWidth(),
            )
        },
        confirmButton = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = DiditDimensions.spacingSM),
                verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
                horizontalAlignment = Alignment.Start,
            ) {
                // The exit action comes first in the column and uses the fixed DiditColors.error
                // container instead of a theme color, marking it as the destructive choice; the
                // column's spacedBy gap separates it from the stay button.
                Button(
                    onClick = onExit,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(DiditDimensions.buttonHeight),
                    shape = RoundedCornerShape(ThemeManager.radiusButton),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = DiditColors.error,
                        contentColor = ThemeManager.buttonText1,
                    ),
                ) {
                    Text(
                        text = stringResource(R.string.exit_confirmation_exit),
                        style = DiditTypography.button,
                    )
                }
                // The stay button reuses the shared PrimaryButton styling and calls the same
                // onStay as a dismissal, so both paths behave identically.
                PrimaryButton(text = stringResource(R.string.exit_confirmation_stay), onClick = onStay)
            }
        },
    )
}
