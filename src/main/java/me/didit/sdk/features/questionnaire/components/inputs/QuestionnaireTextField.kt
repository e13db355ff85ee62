/*
 * Renders a themed, single-line text input for one questionnaire question, picking keyboard and
 * capitalization from the question type. The field keeps no state of its own: the caller holds the
 * text and gets every edit through onTextChange. isError changes only the border colour. A
 * placeholder shows while the text is empty.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.models.session.QuestionType
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

@Composable
internal fun QuestionnaireTextField(
    question: QuestionnaireQuestion,
    text: String,
    onTextChange: (String) -> Unit,
    isError: Boolean = false,
) {
    // EMAIL questions get the email keyboard, and every other question type falls back to plain
    // text.
    val keyboardType = when (question.type) {
        QuestionType.EMAIL -> KeyboardType.Email
        else -> KeyboardType.Text
    }
    // Auto-capitalization is off for email so addresses are not given a leading capital, while
    // free-text answers start sentences with a capital.
    val capitalization = when (question.type) {
        QuestionType.EMAIL -> KeyboardCapitalization.None
        else -> KeyboardCapitalization.Sentences
    }

    val shape = RoundedCornerShape(ThemeManager.radiusButton)
    // A null placeholder and an empty one are treated the same way: both fall through to a
    // localized default chosen by question type.
    val placeholder = question.placeholder?.takeIf { it.isNotEmpty() }
        ?: stringResource(
            when (question.type) {
                QuestionType.EMAIL -> R.string.questionnaire_placeholder_email
                else -> R.string.questionnaire_placeholder_short_answer
            }
        )

    // Without an error the border matches the background, so it is invisible but still takes 2dp,
    // and the layout does not shift when isError toggles.
    val borderColor = if (isError) Color(0xFFEF4444) else ThemeManager.surface2

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(ThemeManager.surface2, shape)
            .border(2.dp, borderColor, shape)
            .padding(
                horizontal = DiditDimensions.spacingMD,
                vertical = DiditDimensions.spacingLG,
            ),
    ) {
        BasicTextField(
            value = text,
            onValueChange = onTextChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = DiditTypography.body.copy(color = ThemeManager.pillText),
            keyboardOptions = KeyboardOptions(
                keyboardType = keyboardType,
                capitalization = capitalization,
            ),
            singleLine = true,
            cursorBrush = SolidColor(ThemeManager.pillText),
            decorationBox = { innerTextField ->
                if (text.isEmpty()) {
                    // The placeholder shows only while the caller's text is empty and uses the
                    // placeholder colour instead of pillText.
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
