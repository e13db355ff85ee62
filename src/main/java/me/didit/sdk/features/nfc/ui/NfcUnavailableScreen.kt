/*
 * Static screen for a device without an NFC reader: a step header, a centred icon with a title and
 * explanation, and a bottom area with an optional skip button above the branding. It holds no
 * state of its own. Closing and skipping go straight to the caller's lambdas, and skip is offered
 * only when the caller passes `allowSkip`.
 */
package me.didit.sdk.features.nfc.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Shown when the device has no NFC reader. The step can only be left by skipping it, when the
 * workflow allows that, or by closing the flow.
 */
@Composable
fun NfcUnavailableScreen(
    currentFeatureIndex: Int,
    totalFeatures: Int,
    allowSkip: Boolean,
    onClose: (() -> Unit)? = null,
    onSkip: () -> Unit,
) {
    ScreenContainer {
        // The header counts steps from one, so a feature index of 0 is shown as step 1.
        FeatureStepsHeader(currentStep = currentFeatureIndex + 1, totalSteps = totalFeatures, onClose = onClose)
        // Weight 1f fills the space between the header and the bottom area, and CenterVertically
        // centres the icon and texts within that space.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(DiditDimensions.spacingLG),
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_nfc_reader),
                contentDescription = null,
                modifier = Modifier.size(64.dp),
                tint = ThemeManager.primary,
            )
            Text(
                text = stringResource(R.string.nfc_not_supported_title),
                color = ThemeManager.primary,
                style = DiditTypography.title,
                textAlign = TextAlign.Center,
            )
            Text(
                text = stringResource(R.string.nfc_not_supported_description),
                color = ThemeManager.secondary,
                style = DiditTypography.body,
                textAlign = TextAlign.Center,
            )
        }
        Column(
            modifier = Modifier.padding(DiditDimensions.spacingLG),
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
        ) {
            // When false no button is drawn, so `onSkip` is never called from this screen.
            if (allowSkip) {
                PrimaryButton(text = stringResource(R.string.nfc_skip), onClick = onSkip)
            }
            // Branding sits below the optional skip button in the bottom column.
            PoweredByView()
        }
    }
}
