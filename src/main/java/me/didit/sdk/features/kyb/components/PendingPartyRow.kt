/*
 * Renders one pending key-people party as a rounded card built from a name header, an optional
 * metadata line, and an optional copy-link action. PendingPartyRow derives every display string
 * from the KeyPeoplePending fields before composing, so the layout code only branches on those
 * precomputed values. It delegates the right-hand pill to StatusBadge, the chain glyph to
 * LinkIcon, and percentage text to formatOwnership. Nothing is stored between recompositions, and
 * the copy action is reported only through the onCopyLink callback.
 */
package me.didit.sdk.features.kyb.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.util.Locale

import me.didit.sdk.R
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.models.kyb.KeyPeoplePending
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.theme.DiditColors
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Pending key-people party row. Displays a rounded row with:
 *  - Header: member name (+ building emoji for company shareholders) on the left,
 *    status badge on the right.
 *  - Metadata line: "Position · Role · 25% · flag country-name" — only shown when any field exists.
 *  - "Copy Link" quick action shown only when status == "pending" AND verification_link present.
 */
@Composable
fun PendingPartyRow(
    party: KeyPeoplePending,
    onCopyLink: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only the exact lowercase string "company" counts as a company, and that flag drives both the
    // emoji prefix and the role handling below.
    val isCompany = party.entityType == "company"
    val displayName = if (isCompany) "🏢 ${party.name}" else party.name

    // Build position/role/ownership segments
    val metaSegments = mutableListOf<String>()
    // Position comes first whenever it is non-blank, for people and companies alike, so segment
    // order is position, then role or the corporate label, then ownership.
    party.position?.let { if (it.isNotBlank()) metaSegments.add(it) }
    // For companies the fixed label replaces the role entirely, so any role value on a company
    // party is never shown.
    if (isCompany) {
        metaSegments.add("Corporate shareholder")
    } else {
        // Null or blank roles add no segment, so no empty entry ends up between the separators.
        party.role?.let {
            if (it.isNotBlank()) {
                // Only the first character is uppercased and underscores become spaces, so
                // "beneficial_owner" becomes "Beneficial owner".
                val formatted = it
                    .replaceFirstChar { c -> c.uppercase(Locale.ROOT) }
                    .replace('_', ' ')
                metaSegments.add(formatted)
            }
        }
    }
    // Zero or negative percentages are dropped, and whole values lose their decimals, so 25.0
    // shows as "25%" and 12.5 as "12.5%".
    party.ownershipPercent?.let { pct ->
        if (pct > 0) {
            metaSegments.add("${formatOwnership(pct)}%")
        }
    }

    // The result is a pair of a two-letter flag code and a display name, or null when nationality
    // is missing or blank, and that null hides the flag part of the metadata line.
    val alpha2 = party.nationality?.trim()?.takeIf { it.isNotBlank() }?.let { raw ->
        val upper = raw.uppercase(Locale.ROOT)
        // Three-letter codes are converted first; if the conversion gives null, or the code has
        // any other length, the first two uppercase letters are used instead. Country name lookup
        // always uses the full uppercased input, not the derived two-letter code.
        val a2 = if (upper.length == 3) CountryUtils.alpha3ToAlpha2(upper) else null
        (a2 ?: upper.take(2)) to CountryUtils.getCountryName(upper)
    }

    // The status must equal "pending" exactly, and a null or blank link also hides the action.
    val showCopyLink = party.status == "pending" && !party.verificationLink.isNullOrBlank()

    // Clip is applied before background so the surface fill follows the rounded corners.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(ThemeManager.radiusButton))
            .background(ThemeManager.surface2)
            .padding(horizontal = DiditDimensions.spacingLG, vertical = DiditDimensions.spacingMD),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight lets the name take all leftover width and wrap, which keeps the badge
            // pinned to the right edge.
            Text(
                text = displayName,
                color = ThemeManager.pillText,
                style = DiditTypography.smallCaption.copy(
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                ),
                modifier = Modifier.weight(1f),
            )
            StatusBadge(status = party.status, subFlow = party.subFlow)
        }

        // The whole line is skipped when neither segments nor a country exist, so no empty top
        // padding is added.
        if (metaSegments.isNotEmpty() || alpha2 != null) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = DiditDimensions.spacingXS),
                horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXS),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (metaSegments.isNotEmpty()) {
                    Text(
                        text = metaSegments.joinToString(" \u00B7 "),
                        color = ThemeManager.pillText.copy(alpha = 0.6f),
                        style = DiditTypography.smallCaption.copy(fontSize = 12.sp),
                    )
                }
                // joinToString only places dots between segments, so this extra dot is needed to
                // separate the segments from the flag, and it appears only when both are present.
                if (metaSegments.isNotEmpty() && alpha2 != null) {
                    Text(
                        text = "\u00B7",
                        color = ThemeManager.pillText.copy(alpha = 0.6f),
                        style = DiditTypography.smallCaption.copy(fontSize = 12.sp),
                    )
                }
                if (alpha2 != null) {
                    val (alpha2Code, countryName) = alpha2
                    // The flag view receives the lowercased code, for example "de" from input
                    // "DEU" when the conversion returns "DE".
                    RemoteFlagView(
                        countryCode = alpha2Code.lowercase(Locale.ROOT),
                        size = 14.dp,
                    )
                    Text(
                        text = countryName,
                        color = ThemeManager.pillText.copy(alpha = 0.6f),
                        style = DiditTypography.smallCaption.copy(fontSize = 12.sp),
                    )
                }
            }
        }

        if (showCopyLink) {
            // Clip comes before background and clickable so the tint and the touch feedback stay
            // inside the pill shape. The inner padding comes after clickable, so the padded area
            // is tappable too.
            Box(
                modifier = Modifier
                    .padding(top = 10.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(DiditDimensions.radiusFull))
                    .background(ThemeManager.button1.copy(alpha = 0.10f))
                    .clickable(onClick = onCopyLink)
                    .padding(
                        horizontal = DiditDimensions.spacingMD,
                        vertical = DiditDimensions.spacingSM,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    LinkIcon()
                    Text(
                        text = stringResource(R.string.kyb_parties_copy_link),
                        color = ThemeManager.button1,
                        style = DiditTypography.smallCaption.copy(
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium,
                        ),
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}

/**
 * Status pill for a party's verification status.
 * Picks label and tint from the status:
 *  - verified / approved → success tint (text at 0.64 opacity)
 *  - in review / in_review → button tint, in-review label
 *  - declined → error tint
 *  - anything else with sub_flow == "KYB" → button tint, KYB-pending label
 *  - anything else → button tint, pending label
 *
 * 10sp medium label, 10dp/4dp padding, 0.1-opacity tinted background,
 * 0.2-opacity tinted border, fully-rounded clip.
 */
@Composable
fun StatusBadge(status: String, subFlow: String? = null) {
    // Status matching is case-insensitive here, so "Approved" and "APPROVED" both give the
    // verified label.
    val (label, color) = when (status.lowercase(Locale.ROOT)) {
        "verified", "approved" -> Pair(
            stringResource(R.string.kyb_parties_status_verified),
            DiditColors.success.copy(alpha = 0.64f),
        )
        "in review", "in_review" -> Pair(
            stringResource(R.string.kyb_parties_status_in_review),
            ThemeManager.button1,
        )
        "declined" -> Pair(
            stringResource(R.string.kyb_parties_status_declined),
            DiditColors.error,
        )
        else -> {
            // Any status not matched above, including empty or unknown values, falls through to a
            // pending label; subFlow must be exactly "KYB" to pick the KYB variant.
            if (subFlow == "KYB") {
                Pair(
                    stringResource(R.string.kyb_parties_status_kyb_pending),
                    ThemeManager.button1,
                )
            } else {
                Pair(
                    stringResource(R.string.kyb_parties_status_pending),
                    ThemeManager.button1,
                )
            }
        }
    }

    // copy(alpha) replaces the alpha rather than multiplying it, so fill and border have the same
    // 0.1 and 0.2 opacity for every status. Only the label text keeps the reduced 0.64 alpha of
    // the verified tint.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(DiditDimensions.radiusFull))
            .background(color.copy(alpha = 0.1f))
            .border(1.dp, color.copy(alpha = 0.2f), RoundedCornerShape(DiditDimensions.radiusFull))
            .padding(horizontal = 10.dp, vertical = 4.dp),
    ) {
        // Setting lineHeight equal to fontSize keeps the pill height close to the text size plus
        // its 4dp vertical padding.
        Text(
            text = label,
            color = color,
            style = DiditTypography.smallCaption.copy(
                fontSize = 10.sp,
                fontWeight = FontWeight.Medium,
                lineHeight = 10.sp,
            ),
        )
    }
}

/** Small link glyph — a two-link chain. */
@Composable
private fun LinkIcon() {
    // All coordinates are in dp and converted with toPx, so the glyph scales with screen density
    // inside its 14dp square.
    Canvas(modifier = Modifier.size(14.dp)) {
        // Only the width of this stroke is reused by the line, and the full stroke styles both
        // arcs, so every part shares the same 1.5dp rounded outline.
        val stroke = Stroke(width = 1.5.dp.toPx(), cap = StrokeCap.Round)
        // Diagonal link stroke
        drawLine(
            color = ThemeManager.button1,
            start = Offset(5.7.dp.toPx(), 8.3.dp.toPx()),
            end = Offset(8.3.dp.toPx(), 5.7.dp.toPx()),
            strokeWidth = stroke.width,
            cap = StrokeCap.Round,
        )
        // Bottom-left arc
        drawArc(
            color = ThemeManager.button1,
            startAngle = 215f,
            sweepAngle = 210f,
            useCenter = false,
            topLeft = Offset(1.8.dp.toPx(), 6.8.dp.toPx()),
            size = Size(5.8.dp.toPx(), 5.8.dp.toPx()),
            style = stroke,
        )
        // Top-right arc
        drawArc(
            color = ThemeManager.button1,
            startAngle = 35f,
            sweepAngle = 210f,
            useCenter = false,
            topLeft = Offset(6.4.dp.toPx(), 1.4.dp.toPx()),
            size = Size(5.8.dp.toPx(), 5.8.dp.toPx()),
            style = stroke,
        )
    }
}

/** Whole percentages print without a decimal part. */
private fun formatOwnership(value: Double): String {
    // A zero remainder after dividing by 1.0 means the value has no fractional part, so 50.0
    // prints as "50" while 33.3 keeps its decimal through toString.
    if (value % 1.0 == 0.0) {
        return value.toInt().toString()
    }
    return value.toString()
}
