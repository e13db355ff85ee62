/*
 * Renders the final verification result: a large logo at the top, a status block centered in the
 * leftover height, and a bottom section with a continue button. The incoming status first goes
 * through presented, and that result alone picks both the icon variant and the title and
 * description strings. The screen keeps no state of its own, and the continue button just calls
 * the caller's onDone.
 */
package me.didit.sdk.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import me.didit.sdk.R
import me.didit.sdk.models.SessionStatus
import me.didit.sdk.models.session.CompletionDisplayMode
import me.didit.sdk.ui.components.AppLogo
import me.didit.sdk.ui.components.ButtonSeparator
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.ResultIcon
import me.didit.sdk.ui.components.ResultIconVariant
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Verification result screen showing the final session status.
 *
 * The status icon, title and description are rendered together in a single composable.
 */
@Composable
fun VerificationDoneScreen(
    status: SessionStatus,
    onDone: () -> Unit,
    mode: CompletionDisplayMode = CompletionDisplayMode.DECISION,
    modifier: Modifier = Modifier,
) {
    // Mapping once here means the icon and the text both see the same presented status, never the
    // raw one.
    val presentedStatus = status.presented(mode)

    ScreenContainer(modifier = modifier) {
        // Logo at top (large, centered)
        AppLogo(
            height = DiditDimensions.logoHeightLarge,
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .padding(top = DiditDimensions.spacingXL),
        )

        // Status section (centered vertically in remaining space)
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.Center,
        ) {
            StatusIndicator(status = presentedStatus)
        }

        // Bottom section (pinned to bottom)
        BottomSection(onDone = onDone)
    }
}

@Composable
private fun StatusIndicator(status: SessionStatus) {
    val variant = getResultIconVariant(status)

    // Unlike getResultIconVariant, this uses an else branch, so any status not named here gets the
    // pending texts.
    val (title, description) = when (status) {
        SessionStatus.APPROVED -> Pair(
            stringResource(R.string.done_approved_title),
            stringResource(R.string.done_approved_description),
        )
        SessionStatus.DECLINED -> Pair(
            stringResource(R.string.done_declined_title),
            stringResource(R.string.done_declined_description),
        )
        // These three share the expired texts, and getResultIconVariant gives them the ERROR icon,
        // the same as DECLINED.
        SessionStatus.EXPIRED, SessionStatus.ABANDONED, SessionStatus.KYC_EXPIRED -> Pair(
            stringResource(R.string.done_expired_title),
            stringResource(R.string.done_expired_description),
        )
        else -> Pair( // IN_REVIEW, PRE_REVIEW, IN_PROGRESS, NOT_STARTED, RESUBMITTED, AWAITING_USER
            stringResource(R.string.done_pending_title),
            stringResource(R.string.done_pending_description),
        )
    }

    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXL),
    ) {
        ResultIcon(variant = variant)

        Text(
            text = title,
            style = DiditTypography.title,
            color = ThemeManager.primary,
            textAlign = TextAlign.Center,
        )

        // The extra horizontal padding makes the description wrap narrower than the title above
        // it.
        Text(
            text = description,
            style = DiditTypography.body,
            color = ThemeManager.secondary,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = DiditDimensions.spacingMD),
        )
    }
}

@Composable
private fun BottomSection(onDone: () -> Unit) {
    // The two padding calls give left, right and bottom insets but no top inset, since the
    // weighted box above already supplies the space.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = DiditDimensions.spacingLG)
            .padding(bottom = DiditDimensions.spacingLG),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
    ) {
        ButtonSeparator()

        // onDone is passed straight through, so the screen adds no behaviour of its own on tap.
        PrimaryButton(
            text = stringResource(R.string.done_continue),
            onClick = onDone,
        )

        PoweredByView()
    }
}

/**
 * This is an expression when with no else, so it must list every SessionStatus value, and a new
 * status value needs a branch here before the code compiles.
 */
private fun getResultIconVariant(status: SessionStatus): ResultIconVariant = when (status) {
    SessionStatus.APPROVED -> ResultIconVariant.SUCCESS
    SessionStatus.DECLINED, SessionStatus.EXPIRED, SessionStatus.ABANDONED, SessionStatus.KYC_EXPIRED -> ResultIconVariant.ERROR
    SessionStatus.IN_REVIEW, SessionStatus.PRE_REVIEW, SessionStatus.IN_PROGRESS, SessionStatus.NOT_STARTED, SessionStatus.RESUBMITTED, SessionStatus.AWAITING_USER -> ResultIconVariant.REVIEW
}

/**
 * Only one case is rewritten. APPROVED with SUBMITTED becomes IN_REVIEW and so shows the REVIEW
 * icon and the pending texts. DECLINED with SUBMITTED stays DECLINED, and any status with the
 * default DECISION mode is returned unchanged.
 */
fun SessionStatus.presented(mode: CompletionDisplayMode): SessionStatus =
    if (mode == CompletionDisplayMode.SUBMITTED && this == SessionStatus.APPROVED) {
        SessionStatus.IN_REVIEW
    } else {
        this
    }
