/*
 * Shows a full-screen status overlay for a document-side upload, picking what to draw from the
 * caller's UploadStatusState. Only Idle hides it, and the change fades in and out. Success and
 * Advanced report back on their own after a short delay, through onComplete and onAdvanced.
 * NeedBack, Error and DocumentNotAllowedError wait for a button press that calls onScanBack or
 * onRetry. The composables never change the state themselves: the caller owns it and must move it
 * on when a callback fires.
 */
package me.didit.sdk.features.document.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import me.didit.sdk.R
import me.didit.sdk.features.document.upload.UploadStatusState
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.components.ThinkingText
import me.didit.sdk.ui.components.blockTouchesBehind
import me.didit.sdk.ui.theme.DiditColors
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

// Maximum width of the centered status content.
private val statusContentMaxWidth = 420.dp

/**
 * Full-screen status overlay shown during upload, processing, success, advanced,
 * need-back, and error states:
 * - Fills the entire viewport with the theme background
 * - Centers content with horizontal padding
 */
@Composable
fun DocumentUploadStatusSheet(
    state: UploadStatusState,
    side: DocumentSide,
    onRetry: () -> Unit,
    onScanBack: () -> Unit,
    onComplete: (NextStepResponse) -> Unit,
    onAdvanced: (SessionCurrentStep) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Idle is the only state that hides the overlay; every other variant, error states included,
    // keeps it on screen.
    val isVisible = state !is UploadStatusState.Idle

    // The caller's modifier goes on the animated wrapper, not the inner Box, so it also covers the
    // fade. During the fade-out the content recomposes with the Idle state, so only the background
    // box is drawn while it fades.
    AnimatedVisibility(
        visible = isVisible,
        modifier = modifier,
        enter = fadeIn(),
        exit = fadeOut(),
    ) {
        // Fills the whole viewport, paints the theme background and applies blockTouchesBehind
        // after the background, with the content centred in the space.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(ThemeManager.background)
                .blockTouchesBehind(),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = statusContentMaxWidth)
                    .padding(horizontal = DiditDimensions.spacingXXL),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                // An exhaustive when over the state variants, so adding a variant to
                // UploadStatusState fails here until it is given a branch. Idle draws nothing,
                // which only shows during the fade-out.
                when (state) {
                    is UploadStatusState.Idle -> {}
                    is UploadStatusState.Uploading -> LoadingContent(
                        text = stringResource(R.string.upload_uploading),
                    )
                    is UploadStatusState.Processing -> LoadingContent(
                        text = stringResource(R.string.upload_processing),
                    )
                    is UploadStatusState.Success -> SuccessContent(
                        response = state.response,
                        onComplete = onComplete,
                    )
                    is UploadStatusState.Advanced -> AdvancedContent(
                        nextStep = state.nextStep,
                        onAdvanced = onAdvanced,
                    )
                    is UploadStatusState.NeedBack -> NeedBackContent(
                        onScanBack = onScanBack,
                    )
                    is UploadStatusState.Error -> ErrorContent(
                        message = state.message,
                        side = side,
                        onRetry = onRetry,
                    )
                    is UploadStatusState.DocumentNotAllowedError -> DocumentNotAllowedContent(
                        message = state.message,
                        documentType = state.documentType,
                        countryCode = state.countryCode,
                        side = side,
                        onRetry = onRetry,
                    )
                }
            }
        }
    }
}

/**
 * Shows the same "processing" loader as Processing, then hands the next step to onAdvanced after a
 * 500 ms pause, so moving from Processing to Advanced gives no visible jump.
 */
@Composable
private fun AdvancedContent(
    nextStep: SessionCurrentStep,
    onAdvanced: (SessionCurrentStep) -> Unit,
) {
    // Keyed on nextStep, so a new step restarts the 500 ms timer. If the state leaves Advanced
    // before the timer ends, the effect is cancelled and onAdvanced is not called for that step.
    LaunchedEffect(nextStep) {
        delay(500)
        // Runs once per key value; recomposing with an equal nextStep neither restarts the timer
        // nor calls the callback again.
        onAdvanced(nextStep)
    }
    LoadingContent(text = stringResource(R.string.upload_processing))
}

/**
 * Centered spinner with a centered headline and the shared `ThinkingText` below it.
 */
@Composable
private fun LoadingContent(text: String) {
    // Reads the same string-array resource for both Uploading and Processing, so only the headline
    // tells the two apart.
    val thinkingTexts = stringArrayResource(R.array.upload_thinking_document).toList()
    Column(
        modifier = Modifier.padding(vertical = DiditDimensions.spacingXL),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingLG),
    ) {
        // Spinner
        CircularProgressIndicator(
            modifier = Modifier.size(48.dp),
            color = ThemeManager.onBackground,
            strokeWidth = 4.dp,
            trackColor = ThemeManager.onBackground.copy(alpha = 0.2f),
        )
        // Title + cycling thinking
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
        ) {
            // The headline comes from the caller: "uploading" for Uploading, "processing" for
            // Processing and Advanced.
            Text(
                text = text,
                color = ThemeManager.onBackground,
                style = DiditTypography.headline,
                textAlign = TextAlign.Center,
            )
            // ThinkingText is given the whole list of phrases and draws them below the headline.
            ThinkingText(thinkingTexts)
        }
    }
}

/**
 * Shows a confirmation and, after 1500 ms, passes the response to onComplete; the user never
 * presses a button in this state.
 */
@Composable
private fun SuccessContent(
    response: NextStepResponse,
    onComplete: (NextStepResponse) -> Unit,
) {
    // Keyed on the response, so a new Success value restarts the 1500 ms countdown. Leaving the
    // Success state first cancels the coroutine, and onComplete is then not called.
    LaunchedEffect(response) {
        delay(1500)
        onComplete(response)
    }

    Column(
        modifier = Modifier.padding(vertical = DiditDimensions.spacingXL),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingLG),
    ) {
        // Circular check icon
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(ThemeManager.button1),
            contentAlignment = Alignment.Center,
        ) {
            // contentDescription is null, so the check icon is treated as decoration; the two
            // texts below carry the meaning for accessibility services.
            Icon(
                imageVector = Icons.Default.Check,
                contentDescription = null,
                tint = ThemeManager.buttonText1,
                modifier = Modifier.size(32.dp),
            )
        }

        // The headline is fixed text and does not depend on the response.
        Text(
            text = stringResource(R.string.upload_document_verified),
            style = DiditTypography.headline,
            color = ThemeManager.onBackground,
            textAlign = TextAlign.Center,
        )
        // A caption telling the user the flow goes on by itself, which matches the delayed
        // onComplete above.
        Text(
            text = stringResource(R.string.upload_continuing_automatically),
            style = DiditTypography.caption,
            color = ThemeManager.secondary,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Shown after the front side is accepted and a back side is still required. Unlike Success,
 * nothing fires on its own; the flow only moves on when the user presses the button that calls
 * onScanBack.
 */
@Composable
private fun NeedBackContent(
    onScanBack: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(vertical = DiditDimensions.spacingLG),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingLG),
    ) {
        // Uses the same filled check badge as SuccessContent, because the front side has passed.
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(ThemeManager.button1),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Default.Check,
                contentDescription = null,
                tint = ThemeManager.buttonText1,
                modifier = Modifier.size(32.dp),
            )
        }

        // The headline always names the front side, whatever side value the sheet was given.
        Text(
            text = stringResource(R.string.upload_front_side_verified),
            style = DiditTypography.headline,
            color = ThemeManager.onBackground,
            textAlign = TextAlign.Center,
        )
        Text(
            text = stringResource(R.string.upload_scan_back_side),
            style = DiditTypography.body,
            color = ThemeManager.secondary,
            textAlign = TextAlign.Center,
        )
        // The Spacer's height adds to the Column's spacedBy gap, so the button sits spacingLG +
        // spacingMD + spacingLG below the text.
        Spacer(modifier = Modifier.height(DiditDimensions.spacingMD))
        // The only way out of this state is the caller acting on onScanBack.
        PrimaryButton(
            text = stringResource(R.string.upload_scan_back),
            onClick = onScanBack,
        )
    }
}

/**
 * Shows a failed upload for the given side with a retry button; the icon is drawn in the error
 * colour on a 20 %-alpha error-tinted circle.
 */
@Composable
private fun ErrorContent(
    message: String,
    side: DocumentSide,
    onRetry: () -> Unit,
) {
    // Uses the same spacingLG padding and gaps as NeedBackContent, so the error and back-side
    // screens line up.
    Column(
        modifier = Modifier.padding(vertical = DiditDimensions.spacingLG),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingLG),
    ) {
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(DiditColors.error.copy(alpha = 0.2f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Default.Refresh,
                contentDescription = null,
                tint = DiditColors.error,
                modifier = Modifier.size(24.dp),
            )
        }

        // Title
        Text(
            text = side.label,
            style = DiditTypography.headline,
            color = ThemeManager.onBackground,
            textAlign = TextAlign.Center,
        )

        // Error message
        Text(
            text = message.ifEmpty { stringResource(R.string.upload_error_unknown) },
            style = DiditTypography.body,
            color = ThemeManager.secondary,
            textAlign = TextAlign.Center,
        )

        // Widens the gap before the button, the same way as in NeedBackContent.
        Spacer(modifier = Modifier.height(DiditDimensions.spacingMD))

        // The button text follows the side being retried: FRONT asks for the front again, BACK for
        // the back. Both choices call onRetry.
        PrimaryButton(
            text = when (side) {
                DocumentSide.FRONT -> stringResource(R.string.upload_scan_the_front)
                DocumentSide.BACK -> stringResource(R.string.upload_scan_the_back)
            },
            onClick = onRetry,
        )
    }
}

/**
 * Shown when the scanned document type or country is rejected. It repeats the error layout and
 * adds a chip with the country flag and the document type taken from the state.
 */
@Composable
private fun DocumentNotAllowedContent(
    message: String,
    documentType: String,
    countryCode: String,
    side: DocumentSide,
    onRetry: () -> Unit,
) {
    // Same padding and spacing as ErrorContent, so switching between the two error states does not
    // shift the layout.
    Column(
        modifier = Modifier.padding(vertical = DiditDimensions.spacingLG),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingLG),
    ) {
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(DiditColors.error.copy(alpha = 0.2f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Default.Refresh,
                contentDescription = null,
                tint = DiditColors.error,
                modifier = Modifier.size(24.dp),
            )
        }

        // The title is side.label, as in ErrorContent, not the message.
        Text(
            text = side.label,
            style = DiditTypography.headline,
            color = ThemeManager.onBackground,
            textAlign = TextAlign.Center,
        )

        // Document type + flag
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(ThemeManager.surface2)
                .padding(horizontal = DiditDimensions.spacingMD, vertical = DiditDimensions.spacingSM),
            horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The country code is lowercased before it goes to RemoteFlagView; "ES", for example,
            // becomes "es".
            RemoteFlagView(
                countryCode = countryCode.lowercase(),
                modifier = Modifier.size(20.dp),
            )
            // documentType is shown as given in the state, with no formatting or lookup.
            Text(
                text = documentType,
                style = DiditTypography.caption,
                color = ThemeManager.onBackground,
            )
        }

        // Unlike ErrorContent, there is no fallback here: an empty message gives an empty line of
        // text.
        Text(
            text = message,
            style = DiditTypography.body,
            color = ThemeManager.secondary,
            textAlign = TextAlign.Center,
        )

        // Adds the same extra spacingMD gap before the button as the other screens with a button.
        Spacer(modifier = Modifier.height(DiditDimensions.spacingMD))

        // Retry works as in ErrorContent: the side picks the label, and onRetry is the only
        // action.
        PrimaryButton(
            text = when (side) {
                DocumentSide.FRONT -> stringResource(R.string.upload_scan_the_front)
                DocumentSide.BACK -> stringResource(R.string.upload_scan_the_back)
            },
            onClick = onRetry,
        )
    }
}
