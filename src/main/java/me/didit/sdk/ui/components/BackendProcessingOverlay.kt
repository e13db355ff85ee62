/*
 * Two Compose screens for the face step. The first is a processing screen that shows nothing for
 * two seconds, then shows a spinner, a title and a rotating status message taken from a
 * pipe-separated string resource. The second is a bottom sheet over a dimmed backdrop that
 * confirms the face upload. The processing screen keeps three remembered states: a visibility flag
 * set by one effect, and a shuffled index order plus a position that a second effect advances.
 * Both effects are keyed on Unit, so each starts once when the screen enters composition and is
 * cancelled when it leaves.
 */
package me.didit.sdk.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlin.random.Random
import me.didit.sdk.R
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * currentStep, totalSteps and the optional onClose are only passed through to the step header.
 */
@Composable
internal fun BackendProcessingOverlay(
    currentStep: Int,
    totalSteps: Int,
    onClose: (() -> Unit)? = null,
) {
    val messagesRaw = stringResource(R.string.face_processing_messages)
    // A resource without any pipe gives a single message, and an empty resource gives one empty
    // string.
    val messages = messagesRaw.split("|")
    val title = stringResource(R.string.face_processing_title)
    val showMessages = remember { mutableStateOf(false) }
    // The order is remembered so that recomposition does not reshuffle it. It is built from the
    // message list read on the first composition.
    val shuffledOrder = remember { mutableStateOf(messages.indices.shuffled()) }
    val currentIndex = remember { mutableStateOf(0) }

    // Nothing is shown until an initial delay has passed.
    LaunchedEffect(Unit) {
        delay(2000)
        showMessages.value = true
    }

    // Cycle through the messages in shuffled order, reshuffling after each full pass.
    LaunchedEffect(Unit) {
        // This random 2 or 4 second wait runs alongside the 2 second visibility delay. When the
        // wait is 2 seconds, the first message may already have been replaced by the time text
        // appears.
        delay(if (Random.nextBoolean()) 2000L else 4000L)
        while (true) {
            // The position wraps at the end of the order. With 3 messages the positions run 0, 1,
            // 2, then a fresh shuffle restarts at 0, so the same message can appear twice in a row
            // across the boundary.
            if (currentIndex.value + 1 >= shuffledOrder.value.size) {
                shuffledOrder.value = messages.indices.shuffled()
                currentIndex.value = 0
            } else {
                currentIndex.value += 1
            }
            delay(if (Random.nextBoolean()) 2000L else 4000L)
        }
    }

    // This return comes after both effects are launched, so the timers keep running while nothing
    // is drawn.
    if (!showMessages.value) return

    // If the position is out of range, the index falls back to the first message. If the message
    // list has no entry at that index, empty text is shown.
    val messageIndex = shuffledOrder.value.getOrNull(currentIndex.value) ?: 0
    val currentMessage = messages.getOrNull(messageIndex) ?: ""

    ScreenContainer {
        FeatureStepsHeader(currentStep, totalSteps, null, onClose)

        // This spacer and the matching one below take equal weight, which centres the content
        // vertically between the header and the footer.
        Spacer(modifier = Modifier.weight(1f))

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = DiditDimensions.spacingXL),
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingLG),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(48.dp),
                color = ThemeManager.button1,
                strokeWidth = 4.dp,
            )
            Column(
                verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = title,
                    style = DiditTypography.headline,
                    color = ThemeManager.primary,
                    textAlign = TextAlign.Center,
                )
                Text(
                    text = currentMessage,
                    style = DiditTypography.body,
                    color = ThemeManager.secondary,
                    textAlign = TextAlign.Center,
                )
            }
        }

        Spacer(modifier = Modifier.weight(1f))

        PoweredByView(modifier = Modifier.padding(DiditDimensions.spacingLG))
    }
}

@Composable
internal fun FaceCapturedSheet() {
    // The 80% black layer fills the screen behind the sheet, and the sheet itself is aligned to
    // the bottom.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.8f)),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
                .background(Color(0xFF2C2C2E).copy(alpha = 0.98f))
                .navigationBarsPadding()
                .padding(DiditDimensions.spacingXL),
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
                Icon(
                    imageVector = Icons.Default.Check,
                    contentDescription = null,
                    modifier = Modifier.size(32.dp),
                    tint = Color.White,
                )
            }
            Text(
                text = stringResource(R.string.face_upload_success),
                style = DiditTypography.headline,
                color = Color.White,
            )
        }
    }
}
