/*
 * Renders a single-choice questionnaire question as a column of tappable rows, each with a label
 * and a radio dot, plus an optional free-text field under the selected row. The component holds no
 * state of its own: the caller supplies the selected value and the extra text, and gets changes
 * back through the two callbacks, so the screen updates only when the caller passes new values
 * back in. Each row delegates its dot to RadioIndicator.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

@Composable
fun QuestionnaireSingleChoice(
    question: QuestionnaireQuestion,
    selectedValue: String,
    additionalText: String,
    onValueChange: (String) -> Unit,
    onAdditionalTextChange: (String) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // A null choices list renders nothing. Selection is matched by value equality, so a
        // selectedValue that matches no choice leaves every row unselected, and choices that share
        // a value all show as selected together.
        question.choices?.forEach { choice ->
            val isSelected = choice.value == selectedValue

            // A tap reports the row's value even when it is already selected; the caller decides
            // whether anything changes.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = DiditDimensions.spacingXS)
                    .clickable { onValueChange(choice.value) },
                shape = RoundedCornerShape(ThemeManager.radiusButton),
                color = ThemeManager.surface2
            ) {
                // The label takes weight 1f, so it fills the leftover width and wraps long text,
                // keeping the indicator pinned at the right edge.
                Row(
                    modifier = Modifier.padding(DiditDimensions.spacingMD),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // Label (Left-Aligned)
                    Text(
                        text = choice.label,
                        style = DiditTypography.body,
                        color = ThemeManager.pillText,
                        modifier = Modifier.weight(1f)
                    )

                    // Spacer
                    Spacer(modifier = Modifier.width(DiditDimensions.spacingSM))

                    // Radio Indicator (Right-Aligned)
                    RadioIndicator(selected = isSelected)
                }
            }

            // Free-text input for choices that require additional text
            if (isSelected && choice.requiresTextInput) {
                // Every text-requiring choice shares the single additionalText value, so switching
                // between two such choices carries the typed text over unless the caller clears
                // it. The border colours match the container colour, so the field shows no visible
                // outline, and the start padding indents it under its row.
                OutlinedTextField(
                    value = additionalText,
                    onValueChange = onAdditionalTextChange,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = DiditDimensions.spacingXL, top = DiditDimensions.spacingXS),
                    placeholder = { Text(text = "Please specify") },
                    shape = RoundedCornerShape(ThemeManager.radiusButton),
                    textStyle = DiditTypography.body.copy(color = ThemeManager.pillText),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = ThemeManager.surface2,
                        unfocusedContainerColor = ThemeManager.surface2,
                        cursorColor = ThemeManager.pillText,
                        focusedBorderColor = ThemeManager.surface2,
                        unfocusedBorderColor = ThemeManager.surface2
                    ),
                    singleLine = true
                )
            }
        }
    }
}

/**
 * Draws a 20dp ring with a 2dp border; when unselected, the ring uses the panel colour at 40%
 * alpha and has no inner dot.
 */
@Composable
fun RadioIndicator(selected: Boolean) {
    Surface(
        shape = CircleShape,
        modifier = Modifier.size(20.dp),
        border = BorderStroke(
            width = 2.dp,
            color = if (selected) ThemeManager.panel else ThemeManager.panel.copy(alpha = 0.4f)
        ),
        color = Color.Transparent
    ) {
        Box(contentAlignment = Alignment.Center) {
            if (selected) {
                // The inner dot is 10dp, half the ring's size, and is centred by the enclosing
                // Box.
                Surface(
                    shape = CircleShape,
                    modifier = Modifier.size(10.dp),
                    color = ThemeManager.panel
                ) {}
            }
        }
    }
}
