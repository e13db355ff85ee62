/*
 * Shows one section of a questionnaire at a time from state held in a QuestionnaireCoordinator: a
 * scrolling list of the visible questions, a fading bottom edge, an optional error banner and
 * back/next buttons. The coordinator's flows are collected as Compose state, and the visible
 * questions, current section and first/last flags are re-read from the coordinator whenever the
 * questionnaire, answers or section index change. Each question's vertical offset is recorded as
 * it is laid out, so when the coordinator bumps its validation nonce the view can scroll to the
 * field it names. Navigation, submission and error dismissal are all forwarded to the coordinator;
 * the view only reads its state.
 */
package me.didit.sdk.features.questionnaire.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.didit.sdk.features.questionnaire.QuestionnaireCoordinator
import me.didit.sdk.features.questionnaire.components.QuestionView
import me.didit.sdk.ui.components.ButtonSeparator
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.components.SecondaryButton
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Main Composable for the Questionnaire feature.
 */
@Composable
fun QuestionnaireView(
    coordinator: QuestionnaireCoordinator,
    totalFeatures: Int,
    currentFeatureIndex: Int,
    onClose: (() -> Unit)? = null,
    onBack: (() -> Unit)? = null
) {
    // Captured during composition because goNext needs a Context, and LocalContext cannot be read
    // inside the click lambda.
    val context = LocalContext.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val questionnaire by coordinator.questionnaire.collectAsState()
    val currentSectionIndex by coordinator.currentSectionIndex.collectAsState()
    val isSubmitting by coordinator.isSubmitting.collectAsState()
    val errorMessage by coordinator.errorMessage.collectAsState()
    val answers by coordinator.answers.collectAsState()
    val fieldErrors by coordinator.fieldErrors.collectAsState()
    val scrollTargetFieldId by coordinator.scrollTargetFieldId.collectAsState()
    val validationNonce by coordinator.validationNonce.collectAsState()

    // Keying remember on these collected values builds a new derivedStateOf whenever any of them
    // changes, so the coordinator's getter is read again even if it reads no snapshot state
    // itself.
    val visibleQuestions by remember(questionnaire, answers, currentSectionIndex) { derivedStateOf { coordinator.visibleQuestions } }
    val currentSection by remember(questionnaire, answers, currentSectionIndex) { derivedStateOf { coordinator.currentSection } }
    val isFirstSection by remember(questionnaire, currentSectionIndex, answers) { derivedStateOf { coordinator.isFirstSection } }
    val isLastSection by remember(questionnaire, currentSectionIndex, answers) { derivedStateOf { coordinator.isLastSection } }

    // Scroll the target field into view whenever validation produces a new nonce.
    val scrollState = rememberScrollState()
    // A plain map, not Compose state, so writing positions during layout never triggers
    // recomposition. It holds the latest y offset in pixels per question uuid, and entries for
    // questions that are no longer visible are left in place.
    val fieldPositions = remember { mutableMapOf<String, Int>() }
    LaunchedEffect(validationNonce) {
        // Zero is the starting nonce, so the first composition does not scroll.
        if (validationNonce == 0) return@LaunchedEffect
        val targetUuid = scrollTargetFieldId ?: return@LaunchedEffect
        // Gives a layout pass time to run, so onGloballyPositioned can record offsets for
        // questions that just appeared or whose error text changed their height.
        kotlinx.coroutines.delay(50)
        val offset = fieldPositions[targetUuid] ?: return@LaunchedEffect
        // In pixels, like the offset and animateScrollTo. For a field at 300 the view scrolls to
        // 260; for a field at 25 it scrolls to max(0, -15) = 0.
        val topInset = 40
        scrollState.animateScrollTo(maxOf(0, offset - topInset))
    }

    // imePadding keeps the content and buttons above the soft keyboard.
    ScreenContainer(modifier = Modifier
        .imePadding()
        .pointerInput(Unit) {
            // Dismiss the keyboard on tap.
            detectTapGestures(onTap = { keyboardController?.hide() })
        }
    ) {
        // The step is shown 1-based. On the first section the header's back action is the caller's onBack.
        FeatureStepsHeader(
            currentStep = currentFeatureIndex + 1,
            totalSteps = totalFeatures,
            onBack = if (!isFirstSection) {{ coordinator.goBack() }} else onBack,
            onClose = onClose
        )
        // weight(1f) gives the scroll area all the height left after the header, button footer and
        // PoweredByView.
        Box(modifier = Modifier.weight(1f)) {
            // The 60.dp bottom padding matches the height of the fade overlay, so the last
            // question can scroll clear of the gradient.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(scrollState)
                    .padding(horizontal = DiditDimensions.spacingLG, vertical = 0.dp)
                    .padding(top = DiditDimensions.spacingMD, bottom = 60.dp)
            ) {
            // An empty or null section title falls back to the questionnaire title; if both are
            // missing the title is empty and SectionHeader omits it.
            SectionHeader(
                title = currentSection?.title?.takeIf { it.isNotEmpty() } ?: questionnaire?.title.orEmpty(),
                description = currentSection?.description
            )
            Spacer(modifier = Modifier.height(DiditDimensions.spacingLG))
            // Each question gets a wrapping Column only so its offset within the scrolling content
            // can be measured and stored under its uuid.
            visibleQuestions.forEach { question ->
                androidx.compose.foundation.layout.Column(
                    modifier = Modifier.onGloballyPositioned { coords ->
                        fieldPositions[question.uuid] = coords.positionInParent().y.toInt()
                    }
                ) {
                    // A question with no entry in fieldErrors gets a null error message.
                    QuestionView(
                        question = question,
                        coordinator = coordinator,
                        errorMessage = fieldErrors[question.uuid]
                    )
                }
            }
            }
            // The gradient shows only while more than 60 pixels remain below. With maxValue 1000,
            // a value of 930 shows it, and 950 hides it because 950 < 940 is false.
            if (scrollState.value < scrollState.maxValue - 60) {
                Box(modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(60.dp)
                    .background(Brush.verticalGradient(listOf(ThemeManager.background.copy(alpha = 0.1f), ThemeManager.background))))
            }
        }
        // The buttons sit outside the scroll area, so they stay visible however long the section
        // is.
        Column(modifier = Modifier.fillMaxWidth().padding(DiditDimensions.spacingLG)) {
            ButtonSeparator()
            Spacer(modifier = Modifier.height(DiditDimensions.spacingMD))
            // The banner appears only while the coordinator holds an error message. Dismissing it
            // calls the coordinator, which updates the collected state.
            errorMessage?.let {
                ErrorBanner(message = it, onDismiss = { coordinator.dismissError() })
                Spacer(modifier = Modifier.height(DiditDimensions.spacingMD))
            }
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                // Disabled on the first section, where only the header's back action remains,
                // leading to the caller's onBack.
                SecondaryButton(
                    text = stringResource(me.didit.sdk.R.string.questionnaire_back),
                    onClick = { coordinator.goBack() },
                    enabled = !isFirstSection,
                    modifier = Modifier.weight(1f)
                )
                Spacer(modifier = Modifier.size(DiditDimensions.spacingMD))
                // The click always calls goNext; only the label switches to submit on the last
                // section. The spinner follows the coordinator's isSubmitting flag.
                PrimaryButton(
                    text = stringResource(
                        if (isLastSection) me.didit.sdk.R.string.questionnaire_submit
                        else me.didit.sdk.R.string.questionnaire_next
                    ),
                    onClick = { coordinator.goNext(context) },
                    loading = isSubmitting,
                    modifier = Modifier.weight(1f)
                )
            }
        }
        // Sits below the footer, outside the weighted area, so it is always visible.
        PoweredByView()
    }
}

/**
 * Each part is drawn only when non-empty, and the small spacer goes only before a description, so
 * a missing title leaves no gap.
 */
@Composable
private fun SectionHeader(title: String, description: String?) {
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
        if (title.isNotEmpty()) {
            Text(
                text = title,
                color = ThemeManager.primary,
                style = DiditTypography.title.copy(
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = (-1.1).sp
                )
            )
        }
        if (!description.isNullOrEmpty()) {
            Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
            Text(
                text = description,
                color = ThemeManager.secondary,
                style = DiditTypography.body
            )
        }
    }
}

/**
 * A tinted, rounded row with a warning icon, the message and a close button.
 */
@Composable
private fun ErrorBanner(message: String, onDismiss: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.Red.copy(alpha = 0.1f), shape = RoundedCornerShape(8.dp))
            .padding(DiditDimensions.spacingMD),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // No content description, because the message text beside it carries the meaning.
        Icon(imageVector = Icons.Filled.Warning, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color.Red)
        Spacer(modifier = Modifier.size(DiditDimensions.spacingSM))
        // weight(1f) makes the text take the remaining width, so long messages wrap instead of
        // pushing the close button out of the row.
        Text(
            text = message,
            style = DiditTypography.caption,
            color = Color.Red,
            modifier = Modifier.weight(1f)
        )
        // A 20.dp button around a 14.dp icon keeps the banner compact; it just invokes onDismiss.
        IconButton(onClick = onDismiss, modifier = Modifier.size(20.dp)) {
            androidx.compose.material3.Icon(
                imageVector = androidx.compose.material.icons.Icons.Filled.Close,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = Color.Gray
            )
        }
    }
}
