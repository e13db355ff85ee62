/*
 * Renders a bordered, multiline free-text answer field for a questionnaire question, where the
 * caller owns the text and receives every edit through a callback.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/** Multiline text area showing the question's placeholder while empty. */
@Composable
fun QuestionnaireTextArea(
    question: QuestionnaireQuestion,
    text: String,
    onTextChange: (String) -> Unit,
    isError: Boolean = false,
) {
    val shape = RoundedCornerShape(ThemeManager.radiusButton)
    // The normal border uses the same color as the background, so it blends in; only an error
    // swaps in the fixed ARGB color and makes the 2dp outline visible.
    val borderColor = if (isError) Color(0xFFEF4444) else ThemeManager.surface2

    // The Box draws the rounded frame and padding, while the text field inside keeps its own 80dp
    // minimum, so the area stays tall even when empty.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 100.dp)
            .background(ThemeManager.surface2, shape)
            .border(2.dp, borderColor, shape)
            .padding(horizontal = DiditDimensions.spacingMD, vertical = DiditDimensions.spacingMD),
        contentAlignment = Alignment.TopStart,
    ) {
        // The field holds no state of its own: it shows `text` and reports edits through
        // onTextChange, so the caller must pass the new value back or typing will not appear.
        BasicTextField(
            value = text,
            onValueChange = onTextChange,
            modifier = Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = 80.dp),
            textStyle = DiditTypography.body.copy(color = ThemeManager.pillText),
            cursorBrush = SolidColor(ThemeManager.pillText),
            decorationBox = { innerTextField ->
                if (text.isEmpty()) {
                    // A null or empty question placeholder falls back to the string resource; for
                    // example, a placeholder of "" shows the resource text.
                    val placeholder = question.placeholder?.takeIf { it.isNotEmpty() }
                        ?: stringResource(R.string.questionnaire_placeholder_long_answer)
                    // The hint is drawn only while text is empty, in the same box and before
                    // innerTextField, which must still be called every time or the editable field
                    // disappears.
                    Text(
                        text = placeholder,
                        style = DiditTypography.body,
                        color = ThemeManager.placeholder,
                    )
                }
                innerTextField()
            },
        )
    }
}
