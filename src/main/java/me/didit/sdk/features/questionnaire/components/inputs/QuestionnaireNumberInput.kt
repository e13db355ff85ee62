/*
 * A Compose field for numeric questionnaire answers that keeps the typed text in its own state and
 * passes only the parsed Double up to the caller. Each edit normalises the text, stores it and
 * reports its parsed value, which is null when the text is empty or does not parse. When the
 * caller's value changes from outside, the effect rewrites the text through formatNumber. An error
 * only changes the border colour.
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

@Composable
fun QuestionnaireNumberInput(
    question: QuestionnaireQuestion,
    value: Double?,
    onValueChange: (Double?) -> Unit,
    isError: Boolean = false,
) {
    // Remembered once, so later values reach the text only through the effect below; for example,
    // 3.0 starts as "3" and null starts as "".
    var textValue by remember { mutableStateOf(value?.formatNumber() ?: "") }

    // Reruns only when value changes. Text is replaced only when it does not parse to the
    // value, so text that already matches is kept as the user typed it.
    LaunchedEffect(value) {
        if (textValue.toDoubleOrNull() != value) textValue = value?.formatNumber() ?: ""
    }

    val shape = RoundedCornerShape(ThemeManager.radiusButton)
    // Without an error the border matches the background, so it only shows in the error state.
    val borderColor = if (isError) Color(0xFFEF4444) else ThemeManager.surface2

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(ThemeManager.surface2, shape)
            .border(2.dp, borderColor, shape)
            .padding(horizontal = DiditDimensions.spacingMD, vertical = DiditDimensions.spacingLG),
    ) {
        BasicTextField(
            value = textValue,
            onValueChange = { newText ->
                val filtered = newText.replace(",", ".")
                textValue = filtered
                onValueChange(filtered.toDoubleOrNull())
            },
            modifier = Modifier.fillMaxWidth(),
            textStyle = DiditTypography.body.copy(color = ThemeManager.pillText),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
            cursorBrush = SolidColor(ThemeManager.pillText),
            decorationBox = { innerTextField ->
                if (textValue.isEmpty()) {
                    // Shown only while the text is empty; an empty placeholder falls back to the
                    // string resource.
                    Text(
                        text = question.placeholder?.takeIf { it.isNotEmpty() } ?: stringResource(R.string.questionnaire_placeholder_number),
                        color = ThemeManager.placeholder,
                        style = DiditTypography.body,
                    )
                }
                innerTextField()
            },
        )
    }
}

// Whole numbers are shown without a fractional part.
private fun Double.formatNumber(): String {
    // For example, 4.0 gives "4", while 2.5 truncates to 2 and differs, so it gives "2.5"; 1e20
    // overflows Long, so it stays "1.0E20".
    return if (this == this.toLong().toDouble()) this.toLong().toString() else this.toString()
}
