/*
 * Turns a list of verification features into an estimated duration in minutes and shows it as an
 * outlined pill with an icon and a localized label. Each feature's seconds come from a lookup
 * table, with a default for missing entries, and the sum is converted to minutes before rendering.
 * Colors come from ThemeManager, so the badge follows the active theme.
 */
package me.didit.sdk.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.ui.flow.FeatureType
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager
import kotlin.math.roundToInt

// Per-feature estimated seconds; the total is rounded to whole minutes (≥1) for display.
private val STEP_SECONDS: Map<FeatureType, Int> = mapOf(
    FeatureType.ID_VERIFICATION to 20,
    FeatureType.NFC to 15,
    FeatureType.LIVENESS to 8,
    FeatureType.FACE to 8,
    FeatureType.FACE_MATCH to 5,
    FeatureType.AGE_ESTIMATION to 8,
    FeatureType.PROOF_OF_ADDRESS to 15,
    FeatureType.EMAIL to 20,
    FeatureType.EMAIL_VERIFICATION to 20,
    FeatureType.PHONE to 25,
    FeatureType.PHONE_VERIFICATION to 25,
    FeatureType.QUESTIONNAIRE to 40,
    FeatureType.AML to 2,
    FeatureType.KYB_REGISTRY to 60,
    FeatureType.KYB_COMPANY_AML to 2,
    FeatureType.KYB_DOCUMENTS to 60,
    FeatureType.KYB_KEY_PEOPLE to 45,
)

/**
 * Used for any FeatureType absent from STEP_SECONDS, so an unlisted step still adds half a minute
 * instead of nothing.
 */
private const val DEFAULT_STEP_SECONDS = 30

/**
 * Estimated-time badge for the workflow start screen. Sums per-step seconds, rounds to whole
 * minutes and shows them in a secondary-accent chip. Renders nothing for an empty feature list.
 */
@Composable
fun EstimatedTimeBadge(
    features: List<FeatureType>,
    modifier: Modifier = Modifier,
) {
    if (features.isEmpty()) return

    // Repeated features are counted each time; for example ID_VERIFICATION, NFC and LIVENESS give
    // 20 + 15 + 8 = 43 seconds.
    val totalSeconds = features.sumOf { STEP_SECONDS[it] ?: DEFAULT_STEP_SECONDS }
    // 43 s is about 0.72 min and rounds to 1; a lone AML step (2 s) rounds to 0, which maxOf lifts
    // to 1; 90 s is exactly 1.5 and roundToInt rounds that tie up to 2.
    val minutes = maxOf(1, (totalSeconds / 60.0).roundToInt())

    Row(
        modifier = modifier
            .border(1.dp, ThemeManager.secondary.copy(alpha = 0.15f), CircleShape)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The icon has no content description because the text beside it already carries the
        // information.
        Icon(
            painter = painterResource(R.drawable.ic_estimated_time),
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = ThemeManager.secondary,
        )
        Text(
            text = stringResource(R.string.start_estimated_time, minutes),
            color = ThemeManager.secondary,
            style = DiditTypography.smallCaption,
        )
    }
}
