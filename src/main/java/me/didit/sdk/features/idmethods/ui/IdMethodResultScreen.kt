/*
 * Builds the result panel for an ID method step by passing progress, close handling and an
 * optional footer to IdMethodScreenScaffold, with its own centered column as the body. The
 * scaffold gets null title and description, so the glyph, title, description and attempt pill in
 * the column are the only heading text. The glyph always uses the same drawable, and only its tint
 * changes with the MethodResultTone value. Each footer button appears only when both its label and
 * its action are non-null.
 */
package me.didit.sdk.features.idmethods.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.SecondaryButton
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Centered "glyph + title + description (+ attemptText pill)" panel. [primaryActionLabel]/[secondaryActionLabel]
 * are optional — when supplied together with their actions, they are rendered as footer buttons.
 */
@Composable
fun IdMethodResultScreen(
    tone: MethodResultTone,
    title: String,
    description: String,
    currentFeatureIndex: Int,
    totalFeatures: Int,
    onClose: (() -> Unit)?,
    modifier: Modifier = Modifier,
    attemptText: String? = null,
    primaryActionLabel: String? = null,
    onPrimaryAction: (() -> Unit)? = null,
    secondaryActionLabel: String? = null,
    onSecondaryAction: (() -> Unit)? = null,
) {
    IdMethodScreenScaffold(
        currentFeatureIndex = currentFeatureIndex,
        totalFeatures = totalFeatures,
        onClose = onClose,
        modifier = modifier,
        title = null,
        description = null,
        centerBody = true,
        footer = {
            if (primaryActionLabel != null && onPrimaryAction != null) {
                // Buttons stack in this order, primary above secondary. A label passed without its
                // action, or an action without its label, drops that button silently.
                PrimaryButton(text = primaryActionLabel, onClick = onPrimaryAction, modifier = Modifier.fillMaxWidth())
            }
            if (secondaryActionLabel != null && onSecondaryAction != null) {
                SecondaryButton(text = secondaryActionLabel, onClick = onSecondaryAction, modifier = Modifier.fillMaxWidth())
            }
        },
    ) {
        // The spacedBy gap puts the same spacing between glyph, title, description and pill, and
        // it shrinks to three items when attemptText is null.
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingLG),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // With a null contentDescription the glyph is treated as decorative, so the title text
            // has to carry the meaning.
            Icon(
                painter = painterResource(R.drawable.ic_close_circle_fill),
                contentDescription = null,
                modifier = Modifier.size(RESULT_GLYPH_SIZE),
                tint = tone.color,
            )
            Text(
                text = title,
                color = ThemeManager.primary,
                textAlign = TextAlign.Center,
                style = DiditTypography.title,
            )
            Text(
                text = description,
                color = ThemeManager.secondary,
                textAlign = TextAlign.Center,
                style = DiditTypography.body,
            )
            if (attemptText != null) {
                // The text is uppercased first, so "attempt 2 of 3" shows as "ATTEMPT 2 OF 3". The
                // background comes before the padding, so the rounded fill covers the padded area.
                // Swapping the two would shrink the fill to the text bounds.
                Text(
                    text = attemptText.uppercase(),
                    modifier = Modifier
                        .background(ThemeManager.surface2, RoundedCornerShape(DiditDimensions.radiusFull))
                        .padding(horizontal = DiditDimensions.spacingMD, vertical = DiditDimensions.spacingXS),
                    color = ThemeManager.surface1,
                    style = DiditTypography.smallCaption,
                )
            }
        }
    }
}

/**
 * Sets both the width and the height of the result glyph.
 */
private val RESULT_GLYPH_SIZE = 64.dp
