package me.didit.sdk.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.ui.components.AppLogo
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.components.SecondaryButton
import me.didit.sdk.ui.flow.ErrorConfig
import me.didit.sdk.ui.theme.DiditColors
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Screen displayed when a verification error occurs.
 *
 * Layout:
 * - App logo at top
 * - Scan frame with error X icon (large, centered)
 * - Error title and description
 * - "Try Again" primary button (if retryable)
 * - "Cancel" secondary button
 * - "Powered by" footer
 */
@Composable
fun VerificationErrorScreen(
    errorConfig: ErrorConfig,
    onRetry: () -> Unit,
    onExit: () -> Unit,
    modifier: Modifier = Modifier
) {
    ScreenContainer(modifier = modifier) {
        // Logo at top
        AppLogo(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .padding(top = DiditDimensions.spacingXL),
            height = DiditDimensions.logoHeightLarge
        )

        // Middle content - centered vertically
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            // The surrounding Box takes all height left after the logo and the bottom section,
            // which keeps this block vertically centered and pushes the buttons to the bottom.
            ErrorIndicator(errorConfig)
        }

        // Bottom buttons
        BottomSection(
            config = errorConfig,
            onRetry = onRetry,
            onExit = onExit
        )
    }
}

/**
 * Error indicator with scan frame and X icon.
 */
@Composable
private fun ErrorIndicator(
    config: ErrorConfig
) {
    // spacedBy puts the same spacingXL gap between the icon, the title and the description.
    Column(
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXL),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Scan frame with error X icon
        ScanFrameWithErrorIcon()

        // Title
        Text(
            text = config.title,
            style = DiditTypography.title,
            color = ThemeManager.primary,
            textAlign = TextAlign.Center
        )

        // Description
        Text(
            text = config.description,
            style = DiditTypography.body,
            color = ThemeManager.secondary,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = DiditDimensions.spacingMD)
        )
    }
}

/**
 * Scan frame with error X icon.
 */
@Composable
private fun ScanFrameWithErrorIcon() {
    // The frame and the X share one centered Box, so the 50 dp X sits in the middle of the 100 dp
    // frame at half its size. The frame has no content description, so screen readers announce
    // only the X, as "Error".
    Box(
        modifier = Modifier.size(100.dp),
        contentAlignment = Alignment.Center
    ) {
        // Scan frame (tinted with the error color)
        Icon(
            painter = painterResource(R.drawable.ic_scan_frame),
            contentDescription = null,
            modifier = Modifier.size(100.dp),
            tint = DiditColors.error
        )

        // X icon
        Icon(
            painter = painterResource(R.drawable.ic_close),
            contentDescription = "Error",
            modifier = Modifier.size(50.dp),
            tint = DiditColors.error
        )
    }
}

/**
 * Bottom section with buttons.
 */
@Composable
private fun BottomSection(
    config: ErrorConfig,
    onRetry: () -> Unit,
    onExit: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = DiditDimensions.spacingLG)
            .padding(bottom = DiditDimensions.spacingLG),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD)
    ) {
        // Primary button - Try Again (if retryable)
        if (config.isRetryable) {
            // Retry appears only when the error is retryable, but Cancel is always shown, so the
            // user always has a way to leave through onExit.
            PrimaryButton(
                text = "Try Again",
                onClick = onRetry
            )
        }

        // Secondary button - Cancel
        SecondaryButton(
            text = "Cancel",
            onClick = onExit
        )

        // This stacks with the column's spacedBy gaps, so the footer sits spacingMD + spacingSM +
        // spacingMD below Cancel, further away than the buttons are from each other.
        Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))

        // Powered by
        PoweredByView()
    }
}
