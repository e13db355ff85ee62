package me.didit.sdk.features.questionnaire.components.inputs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import me.didit.sdk.models.session.QuestionType
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Title of a HEADING or SECTION_HEADER item (a section header in the larger style), with its
 * description below when it has one. It takes no answer.
 */
@Composable
fun QuestionnaireHeading(question: QuestionnaireQuestion) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXS),
    ) {
        Text(
            text = question.title,
            style = if (question.type == QuestionType.SECTION_HEADER) DiditTypography.title else DiditTypography.headline,
            color = ThemeManager.primary,
        )
        question.description?.takeIf { it.isNotBlank() }?.let {
            Text(text = it, style = DiditTypography.body, color = ThemeManager.secondary)
        }
    }
}
