/*
 * Renders a consent row with a toggle box and a title whose `[text](url)` segments become
 * underlined, tappable links. The caller owns the checked state, and a tap on the box only reports
 * the negated value through onCheckedChange. The title is rebuilt into an annotated string in
 * which each link carries a "URL" annotation holding its url. On tap, the annotation at the tapped
 * character offset is looked up and its url is opened with the platform URI handler.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/** Consent checkbox whose title may contain markdown-style `[text](url)` links. */
@Composable
fun QuestionnaireConsent(
    question: QuestionnaireQuestion,
    isChecked: Boolean,
    isRequired: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    // Read during composition because `.current` is composable and cannot be called inside the
    // click lambda that opens links.
    val uriHandler = LocalUriHandler.current

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = DiditDimensions.spacingXS),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Custom checkbox built from a Surface
        Surface(
            modifier = Modifier
                .size(22.dp)
                .clickable { onCheckedChange(!isChecked) },
            shape = RoundedCornerShape(4.dp),
            color = if (isChecked) ThemeManager.panel else Color.Transparent,
            border = BorderStroke(1.dp, ThemeManager.panel)
        ) {
            // The check icon is drawn only when checked, over the panel-colored fill, so an
            // unchecked box shows just its border.
            if (isChecked) {
                Icon(
                    imageVector = Icons.Filled.Check,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp).padding(2.dp),
                    tint = Color.White
                )
            }
        }

        Spacer(modifier = Modifier.width(DiditDimensions.spacingSM))

        val annotatedString = buildAnnotatedString {
            var lastIndex = 0
            // Matches a bracketed label with no `]` followed by a parenthesised url with no `)`,
            // such as `[terms](t)`.
            val regex = "\\[([^]]+)]\\(([^)]+)\\)".toRegex()
            regex.findAll(question.title).forEach { match ->
                append(question.title.substring(lastIndex, match.range.first))
                val text = match.groupValues[1]
                val url = match.groupValues[2]
                pushStringAnnotation(tag = "URL", annotation = url)
                pushStyle(SpanStyle(color = ThemeManager.button1, textDecoration = TextDecoration.Underline))
                append(text)
                // Pops run in reverse push order, style first and then the annotation, so text
                // after the link is neither styled nor tappable.
                pop()
                pop()
                // Moves past the closing `)` so the next plain-text slice starts right after this
                // link.
                lastIndex = match.range.last + 1
            }
            if (lastIndex < question.title.length) {
                append(question.title.substring(lastIndex))
            }
            // The required marker is appended after every annotation is closed, so tapping the
            // asterisk opens nothing.
            if (isRequired) {
                pushStyle(SpanStyle(color = Color(0xFFEF4444)))
                append(" *")
                pop()
            }
        }

        ClickableText(
            text = annotatedString,
            modifier = Modifier.weight(1f),
            style = DiditTypography.body.copy(color = ThemeManager.secondary),
            onClick = { offset ->
                annotatedString.getStringAnnotations(tag = "URL", start = offset, end = offset)
                    .firstOrNull()?.let { annotation ->
                        try {
                            // Any failure to open the url is swallowed, so the tap does nothing
                            // instead of crashing.
                            uriHandler.openUri(annotation.item)
                        } catch (_: Exception) {}
                    }
            }
        )
    }
}
