/*
 * Hosts the questionnaire step: for each questionnaire id it keeps one QuestionnaireCoordinator,
 * wires callbacks and starts it once, cleans it up on disposal, and renders QuestionnaireView from
 * it.
 */
package me.didit.sdk.features.questionnaire.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember

import me.didit.sdk.features.questionnaire.QuestionnaireCoordinator
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.SessionCurrentStep

/**
 * Questionnaire step: owns a [QuestionnaireCoordinator], starts it once and
 * cleans it up when the step leaves composition.
 */
@Composable
fun QuestionnaireStepView(
  questionnaireId: String,
  totalFeatures: Int,
  currentFeatureIndex: Int,
  onClose: (() -> Unit)? = null,
  onComplete: (SessionCurrentStep) -> Unit,
  onResponse: ((NextStepResponse) -> Unit)? = null,
  onBack: (() -> Unit)? = null,
) {
  // Recreate all state when [questionnaireId] changes
  key(questionnaireId) {
    // Remembered inside the key, so a new id drops this coordinator and builds a fresh one.
    val coordinator = remember { QuestionnaireCoordinator() }

    LaunchedEffect(Unit) {
      // Set before start() so callbacks exist when the coordinator begins; the Unit key runs this
      // once per id.
      coordinator.onComplete = onComplete
      coordinator.onResponse = onResponse
      coordinator.start()
    }
    DisposableEffect(Unit) {
      onDispose {
        // Runs when the keyed block leaves composition, including on an id change.
        coordinator.cleanup()
      }
    }

    QuestionnaireView(
      coordinator = coordinator,
      totalFeatures = totalFeatures,
      currentFeatureIndex = currentFeatureIndex,
      onClose = onClose,
      onBack = onBack,
    )
  }
}
