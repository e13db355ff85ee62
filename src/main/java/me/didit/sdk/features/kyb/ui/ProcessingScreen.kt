/*
 * Shows a processing screen with a header, spinner, title, description and one check row, while a
 * coroutine keeps asking the coordinator to advance the company AML step. The polling runs in a
 * LaunchedEffect keyed on Unit, so it starts once when the screen enters composition and is not
 * restarted when it recomposes with new step numbers. The layout is a single vertical container:
 * the header sits at the top, the centred column holds the status content, and a weighted spacer
 * pushes the footer toward the end.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import kotlinx.coroutines.delay
import me.didit.sdk.R
import me.didit.sdk.features.kyb.KybCoordinator
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Processing/verification screen.
 *
 * Internal auto-advance: polls the company AML advance.
 */
@Composable
fun ProcessingScreen(
    coordinator: KybCoordinator,
    currentStep: Int,
    totalSteps: Int,
    onClose: (() -> Unit)? = null
) {
    // Auto-advance: wait 3s, poll aml advance
    LaunchedEffect(Unit) {
        delay(3000) // 3s wait before the first poll
        // The loop has no exit of its own. It ends only when Compose cancels the effect's
        // coroutine as the screen leaves composition, and delay is where that cancellation takes
        // effect.
        while (true) {
            // Each delay starts only after this call returns. The first poll comes at about 3s,
            // and the second at about 6s plus however long the first call took.
            coordinator.pollCompanyAmlAdvance()
            delay(3000) // poll every 3s
        }
    }

    ScreenContainer(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = DiditDimensions.spacingXL)
    ) {
        FeatureStepsHeader(
            currentStep = currentStep,
            totalSteps = totalSteps,
            onClose = onClose
        )

        Spacer(Modifier.height(DiditDimensions.spacingXXXL))

        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingLG),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // No progress value is passed, so the spinner is indeterminate and only shows that
            // work is ongoing.
            CircularProgressIndicator(
                modifier = Modifier.size(DiditDimensions.iconHuge),
                color = ThemeManager.panel,
                strokeWidth = DiditDimensions.spacingXXS
            )

            Text(
                text = stringResource(R.string.kyb_processing_title),
                style = DiditTypography.title,
                color = ThemeManager.primary,
                textAlign = TextAlign.Center
            )

            Text(
                text = stringResource(R.string.kyb_processing_description),
                style = DiditTypography.body,
                color = ThemeManager.secondary,
                textAlign = TextAlign.Center
            )

            Spacer(Modifier.height(DiditDimensions.spacingXL))

            // isChecking is fixed to true here, so this row always shows its small spinner.
            VerificationCheckItem(
                text = stringResource(R.string.kyb_processing_check_company),
                isChecking = true
            )
        }

        // Fills all leftover vertical space, so the footer sits at the bottom however short the
        // content above is.
        Spacer(Modifier.weight(1f))

        PoweredByView(modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(DiditDimensions.spacingLG))
    }
}

/**
 * Lays out a small optional spinner followed by a label in one row. When isChecking is false, only
 * the text is drawn.
 */
@Composable
private fun VerificationCheckItem(text: String, isChecking: Boolean) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = DiditDimensions.spacingXS),
        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (isChecking) {
            CircularProgressIndicator(
                modifier = Modifier.size(DiditDimensions.iconSmall),
                color = ThemeManager.panel,
                strokeWidth = DiditDimensions.spacingXXS
            )
        }
        Text(
            text = text,
            style = DiditTypography.body,
            color = ThemeManager.secondary
        )
    }
}
