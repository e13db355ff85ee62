/*
 * Renders a checkbox-style multiple choice question as a column of tappable rows, one per choice,
 * and keeps no state of its own. The caller owns selectedValues and additionalText and has to pass
 * back the lists it receives through onValuesChange, or the checkmarks never change. A selected
 * choice that requires text input shows a text field beneath it. CheckboxIndicator draws the box
 * at the end of each row.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import me.didit.sdk.models.session.QuestionnaireChoice
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Multiple choice question UI (checkbox style).
 */
@Composable
fun QuestionnaireMultipleChoice(
    question: QuestionnaireQuestion,
    selectedValues: List<String>,
    additionalText: String,
    onValuesChange: (List<String>) -> Unit,
    onAdditionalTextChange: (String) -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // When choices is null the column is left empty. Selection is matched by value, so two
        // choices sharing a value would check and uncheck together.
        question.choices?.forEach { choice: QuestionnaireChoice ->
            val isSelected = selectedValues.contains(choice.value)
            
            // Tapping a choice toggles it in the selected values
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = DiditDimensions.spacingXS)
                    .clickable {
                        // isSelected is read from selectedValues when the row is composed, and the
                        // new list is built from that same list, so each tap flips exactly this
                        // choice.
                        val newValues = if (isSelected) {
                            // List minus removes only the first matching entry, so if the value
                            // appears twice, one copy stays and the row remains checked.
                            selectedValues - choice.value
                        } else {
                            // Additions go on the end, so the list follows tap order rather than
                            // choice order. For example, with ["b"] selected, tapping "a" gives
                            // ["b", "a"].
                            selectedValues + choice.value
                        }
                        onValuesChange(newValues)
                    },
                shape = RoundedCornerShape(ThemeManager.radiusButton),
                color = ThemeManager.surface2
            ) {
                Row(
                    modifier = Modifier.padding(DiditDimensions.spacingMD),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) gives the label all leftover width, which pushes the checkbox to
                    // the trailing edge and lets long labels wrap.
                    Text(
                        text = choice.label,
                        style = DiditTypography.body,
                        color = ThemeManager.pillText,
                        modifier = Modifier.weight(1f)
                    )
                    Spacer(modifier = Modifier.width(DiditDimensions.spacingSM))
                    CheckboxIndicator(checked = isSelected)
                }
            }
            
            // Inline text field for selected choices that require additional input
            if (isSelected && choice.requiresTextInput) {
                // Every text-requiring choice shares the one additionalText value, so if two such
                // choices are selected, both fields show and edit the same text.
                OutlinedTextField(
                    value = additionalText,
                    onValueChange = onAdditionalTextChange,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = DiditDimensions.spacingXL, top = DiditDimensions.spacingXS),
                    textStyle = DiditTypography.body.copy(color = ThemeManager.pillText),
                    placeholder = { Text("Please specify...") },
                    singleLine = true,
                    shape = RoundedCornerShape(ThemeManager.radiusButton),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = ThemeManager.surface2,
                        unfocusedBorderColor = ThemeManager.surface2,
                        focusedContainerColor = ThemeManager.surface2,
                        unfocusedContainerColor = ThemeManager.surface2,
                        cursorColor = ThemeManager.pillText,
                    )
                )
            }
        }
    }
}

@Composable
fun CheckboxIndicator(checked: Boolean) {
    // Filled with the panel color when checked, transparent when unchecked
    Surface(
        modifier = Modifier.size(20.dp),
        shape = RoundedCornerShape(4.dp),
        color = if (checked) ThemeManager.panel else Color.Transparent,
        border = BorderStroke(1.dp, ThemeManager.panel)
    ) {
        // The check icon has a null contentDescription, so accessibility services get no spoken
        // label from it.
        if (checked) {
            Icon(
                imageVector = Icons.Filled.Check,
                contentDescription = null,
                modifier = Modifier.size(14.dp).padding(1.dp),
                tint = Color.White
            )
        }
    }
}
