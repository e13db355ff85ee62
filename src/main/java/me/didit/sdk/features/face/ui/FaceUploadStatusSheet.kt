/*
 * Shows a full-screen overlay that tracks a FaceUploadState. While uploading or processing it
 * shows a spinner with rotating messages. On success it shows a check mark and calls onContinue
 * after 1.5 seconds. On error it shows a message with one button. For an error that carries a next
 * step and no retry, it shows the processing view for half a second and then calls onAdvanced.
 * FaceUploadStatusSheet only chooses which private view to draw, and the timed hand-offs live in
 * LaunchedEffect blocks inside those views.
 */
package me.didit.sdk.features.face.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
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
import me.didit.sdk.features.face.models.FaceUploadState
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.components.blockTouchesBehind
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.ThinkingText
import me.didit.sdk.ui.theme.DiditColors
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Caps the status column so that on wide screens the content stays a readable width instead of
 * stretching edge to edge.
 */
private val statusContentMaxWidth = 420.dp

/**
 * Full-screen upload status overlay with centered content.
 */
@Composable
public fun FaceUploadStatusSheet(
    state: FaceUploadState,
    onRetry: () -> Unit,
    onContinue: (NextStepResponse) -> Unit,
    onAdvanced: (SessionCurrentStep) -> Unit = {},
    onDismiss: () -> Unit,
) {
    // The overlay is visible for every state except Idle. When the state returns to Idle, the when
    // below renders nothing, so only the background box fades out.
    AnimatedVisibility(
        visible = state != FaceUploadState.Idle,
        enter = fadeIn(),
        exit = fadeOut(),
    ) {
        // Fills the screen with the theme background, which hides whatever lies beneath, and
        // centres the column vertically.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(ThemeManager.background)
                .blockTouchesBehind(),
            contentAlignment = Alignment.Center,
        ) {
            // fillMaxWidth comes before widthIn, so the column is the full screen width up to
            // 420dp. On a 600dp-wide screen it is 420dp and centred; on a 360dp screen it is
            // 360dp. The horizontal padding then narrows the content inside that width.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = statusContentMaxWidth)
                    .padding(horizontal = DiditDimensions.spacingXXL),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                when (state) {
                    is FaceUploadState.Idle -> Unit
                    is FaceUploadState.Uploading -> {
                        LoadingContent(text = stringResource(R.string.face_upload_uploading))
                    }
                    is FaceUploadState.Processing -> {
                        LoadingContent(text = stringResource(R.string.face_upload_processing))
                    }
                    is FaceUploadState.Success -> {
                        SuccessContent(response = state.response, onContinue = onContinue)
                    }
                    is FaceUploadState.Error -> {
                        // Advanced nextStep → show AdvancedContent briefly then navigate
                        if (!state.canRetry && state.nextStep != null) {
                            AdvancedContent(step = state.nextStep, onAdvanced = onAdvanced)
                        } else {
                            ErrorContent(
                                message = state.message,
                                canRetry = state.canRetry,
                                onRetry = onRetry,
                                onDismiss = onDismiss,
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun LoadingContent(text: String) {
    // Converted to a list because ThinkingText takes a list of messages to cycle through under the
    // headline.
    val thinking = stringArrayResource(id = R.array.upload_thinking_face).toList()
    Column(
        modifier = Modifier.padding(vertical = DiditDimensions.spacingXL),
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingLG),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(48.dp),
            color = ThemeManager.onBackground,
            strokeWidth = 4.dp,
            trackColor = ThemeManager.onBackground.copy(alpha = 0.2f),
        )
        Column(
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = text,
                color = ThemeManager.onBackground,
                textAlign = TextAlign.Center,
                style = DiditTypography.headline,
            )
            ThinkingText(messages = thinking)
        }
    }
}

@Composable
private fun SuccessContent(
    response: NextStepResponse,
    onContinue: (NextStepResponse) -> Unit,
) {
    // Keyed on response, so recomposing with the same response does not restart the timer, while a
    // new response starts a fresh 1500 ms wait. If the state leaves Success before the delay ends,
    // the coroutine is cancelled and onContinue is never called.
    LaunchedEffect(response) {
        delay(1500)
        onContinue(response)
    }
    Column(
        modifier = Modifier.padding(vertical = DiditDimensions.spacingXL),
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingLG),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(ThemeManager.button1),
            contentAlignment = Alignment.Center,
        ) {
            // The content description is null because the headline text below already states the
            // outcome.
            Icon(imageVector = Icons.Default.Check, contentDescription = null, modifier = Modifier.size(32.dp), tint = ThemeManager.buttonText1)
        }
        Text(
            text = stringResource(R.string.face_upload_success),
            color = ThemeManager.onBackground,
            textAlign = TextAlign.Center,
            style = DiditTypography.headline,
        )
    }
}

@Composable
private fun AdvancedContent(
    step: SessionCurrentStep,
    onAdvanced: (SessionCurrentStep) -> Unit,
) {
    // Waits 500 ms and then hands the step to onAdvanced. Meanwhile it shows the same view as
    // Processing, so the user sees no visual break. Leaving this state early cancels the effect,
    // and the callback is skipped.
    LaunchedEffect(step) { delay(500); onAdvanced(step) }
    LoadingContent(text = stringResource(R.string.face_upload_processing))
}

@Composable
private fun ErrorContent(
    message: String,
    canRetry: Boolean,
    onRetry: () -> Unit,
    onDismiss: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(vertical = DiditDimensions.spacingLG),
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingLG),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(DiditColors.error.copy(alpha = 0.2f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(imageVector = Icons.Default.Refresh, contentDescription = null, modifier = Modifier.size(24.dp), tint = DiditColors.error)
        }

        Text(
            text = message.ifEmpty { stringResource(R.string.face_upload_error) },
            color = ThemeManager.secondary,
            textAlign = TextAlign.Center,
            style = DiditTypography.body,
        )
        // Both branches show the retry label, and only the callback differs. The button calls
        // onRetry when retrying is allowed and onDismiss otherwise.
        if (canRetry) {
            PrimaryButton(text = stringResource(R.string.face_upload_retry), onClick = onRetry)
        } else {
            PrimaryButton(text = stringResource(R.string.face_upload_retry), onClick = onDismiss)
        }
    }
}
