/*
 * Draws a sandbox notice for flow screens. An outer full-width row supplies the margins, and an
 * inner rounded surface2 row holds a small tag pill and a one-line body. Whether anything appears
 * depends only on DiditSdk.getSessionStepData(), which is read during composition: the banner is
 * drawn only when that returns step data with isSandbox set. Colors, spacing and type all come
 * from the theme objects.
 */
package me.didit.sdk.features.sandbox.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Banner shown at the top of the in-SDK flow screens for sandbox sessions:
 * a tag pill followed by a one-line body text. Hidden when there is no
 * session step data or the session is not a sandbox session.
 */
@Composable
fun SandboxBanner(modifier: Modifier = Modifier) {
    // Returning before any UI is emitted means the caller's modifier is never applied, so no space
    // is taken when there is no step data.
    val sessionStep = DiditSdk.getSessionStepData() ?: return
    // Non-sandbox sessions take the same early exit and also occupy no space.
    if (!sessionStep.isSandbox) return

    val body = stringResource(R.string.sandbox_banner_body)

    // The two padding calls combine to give spacingSM on the left, right and top and nothing at
    // the bottom, because vertical = 0.dp is followed by a top-only padding.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = DiditDimensions.spacingSM, vertical = 0.dp)
            .padding(top = DiditDimensions.spacingSM),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The background is applied before the spacingMD padding, so the 10.dp rounded surface
        // covers the padding area as well as the pill and text.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    color = ThemeManager.surface2,
                    shape = RoundedCornerShape(10.dp),
                )
                .padding(horizontal = DiditDimensions.spacingMD, vertical = DiditDimensions.spacingMD),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both the tinted pill and the body text use pillText as their color.
            Text(
                text = stringResource(R.string.sandbox_banner_tag),
                modifier = Modifier
                    .background(
                        ThemeManager.pillText.copy(alpha = 0.15f),
                        RoundedCornerShape(DiditDimensions.radiusFull),
                    )
                    .padding(horizontal = DiditDimensions.spacingSM, vertical = 3.dp),
                style = DiditTypography.smallCaption.copy(
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                ),
                color = ThemeManager.pillText,
            )
            // A fixed spacingXS gap keeps the pill and body apart even when the body is
            // ellipsized.
            Spacer(Modifier.width(DiditDimensions.spacingXS))
            // weight(1f, fill = false) caps the body at the width left after the pill and gap
            // without stretching it to fill that space. With maxLines = 1 and an ellipsis, long
            // text is cut to one line, while short text stays centered with the pill.
            Text(
                text = body,
                modifier = Modifier.weight(1f, fill = false),
                style = DiditTypography.smallCaption.copy(
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                ),
                color = ThemeManager.pillText,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
