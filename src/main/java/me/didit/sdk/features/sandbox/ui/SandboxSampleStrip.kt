/*
 * Shows a row of tappable sample document images, but only during a sandbox session. Both public
 * composables read the current step data from DiditSdk and return early unless the session is a
 * sandbox. They then place cards in a shared section that draws an uppercase title above a Row.
 * Each card has weight 1, and empty Spacers fill the slots left over, so fewer than three cards
 * keep the column widths of a three-card grid. A tap passes the chosen sample, or just the event,
 * back to the caller.
 */
package me.didit.sdk.features.sandbox.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.features.sandbox.SandboxSampleDocument
import me.didit.sdk.features.sandbox.SandboxSampleDocuments
import me.didit.sdk.models.DocumentType
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/** Rangée d'illustrations de test. Rien si la session n'est pas en mode test. */
@Composable
internal fun SandboxDocumentSampleStrip(
    selectedCountryCode: String?,
    selectedDocumentType: DocumentType?,
    isBackSide: Boolean,
    enabled: Boolean,
    onSampleSelected: (SandboxSampleDocument) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Without step data there is no way to tell sandbox mode, so nothing is drawn.
    val stepData = DiditSdk.getSessionStepData() ?: return
    if (!stepData.isSandbox) return

    // The samples depend on the documents the session allows and expects, plus the current
    // country, type and side; this code only draws the list it gets back.
    val samples = SandboxSampleDocuments.availableSamples(
        documentsAllowed = stepData.documentsAllowed,
        expectedDocumentTypes = stepData.expectedDocumentTypes,
        selectedCountryCode = selectedCountryCode,
        selectedDocumentType = selectedDocumentType,
        isBackSide = isBackSide,
    )
    // An empty list removes the whole section, title included, so no bare heading is shown.
    if (samples.isEmpty()) return

    SandboxSampleSection(modifier = modifier) {
        samples.forEach { sample ->
            val label = stringResource(sample.documentType.getStringResId())
            // On the back side, a sample with no backRes falls back to frontRes, so it still shows
            // an image; the front side always uses frontRes.
            SandboxSampleCard(
                imageRes = if (isBackSide) sample.backRes ?: sample.frontRes else sample.frontRes,
                label = label,
                enabled = enabled,
                onClick = { onSampleSelected(sample) },
                modifier = Modifier.weight(1f),
            )
        }
        // Remplit la rangée jusqu'à trois emplacements pour garder la grille alignée
        repeat(3 - samples.size) {
            // With one sample this adds two spacers. With three or more samples the count is zero
            // or negative, so repeat adds none and the cards share the row equally.
            Spacer(modifier = Modifier.weight(1f))
        }
    }
}

/** Variante avec un seul visuel, aligné sur la grille de trois cartes. */
@Composable
internal fun SandboxSingleSampleStrip(
    imageRes: Int,
    labelResId: Int,
    enabled: Boolean,
    onSampleSelected: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Same gate as the multi-sample strip: missing step data or a session that is not a sandbox
    // hides the strip.
    val stepData = DiditSdk.getSessionStepData() ?: return
    if (!stepData.isSandbox) return

    SandboxSampleSection(modifier = modifier) {
        SandboxSampleCard(
            imageRes = imageRes,
            label = stringResource(labelResId),
            enabled = enabled,
            onClick = onSampleSelected,
            modifier = Modifier.weight(1f),
        )
        // The two spacers fill the other two weighted slots, so the single card takes one third of
        // the row, the same width as a card in the three-card strip.
        repeat(2) {
            Spacer(modifier = Modifier.weight(1f))
        }
    }
}

/**
 * Shared frame for both strips; the content runs in RowScope so callers can apply Modifier.weight
 * to cards and spacers.
 */
@Composable
private fun SandboxSampleSection(
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
    ) {
        Text(
            text = stringResource(R.string.sandbox_sample_document_title).uppercase(),
            style = DiditTypography.smallCaption,
            color = ThemeManager.surface1,
        )
        Spacer(modifier = Modifier.height(DiditDimensions.spacingXS))
        // spacedBy puts the SM gap between every pair of children, spacers included, so padded and
        // full rows have the same gaps.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
            verticalAlignment = Alignment.Top,
            content = content,
        )
    }
}

@Composable
private fun SandboxSampleCard(
    imageRes: Int,
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A disabled card ignores taps and draws at 60% opacity, so the caller's enabled flag controls
    // both behaviour and look.
    Column(
        modifier = modifier
            .clickable(enabled = enabled, onClick = onClick)
            .alpha(if (enabled) 1f else 0.6f),
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXXS),
    ) {
        // The fixed 4:3 frame with Crop fills the card width and trims images of other
        // proportions; surface2 shows through any transparent areas.
        Image(
            painter = painterResource(imageRes),
            contentDescription = label,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(4f / 3f)
                .clip(RoundedCornerShape(8.dp))
                .background(ThemeManager.surface2),
            contentScale = ContentScale.Crop,
        )
        // One line with an ellipsis keeps long document names from making cards different heights.
        Text(
            text = label,
            style = DiditTypography.smallCaption.copy(fontSize = 14.sp),
            color = ThemeManager.secondary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
