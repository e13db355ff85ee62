/*
 * Renders one selectable company search result as a card: the name, an optional country and
 * registration line, optional status and type pills, and a radio indicator. CompanyCard first
 * trims the optional fields and drops blank ones, so each section appears only when it has
 * content. StatusBadge picks colors from the two fixed status sets, while TypeBadge always uses
 * neutral colors, and both hand off to BadgePill for the shared pill look. Tapping anywhere on the
 * card calls onClick, and the caller owns isSelected and must update it for the indicator to
 * change.
 */
package me.didit.sdk.features.kyb.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.didit.sdk.models.Country
import me.didit.sdk.models.kyb.KybCompanySearchResult
import me.didit.sdk.ui.components.DiditFlowRow
import me.didit.sdk.ui.components.ThemedRadioIndicator
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Lowercase status values that get the first fixed color triple in StatusBadge; matching is exact
 * against the trimmed, lowercased status.
 */
private val ACTIVE_STATUSES   = setOf("active", "live", "registered", "open")

/**
 * Lowercase status values that get the second fixed color triple; a status found in neither set
 * falls back to neutral theme colors.
 */
private val INACTIVE_STATUSES = setOf("inactive", "dissolved", "liquidation", "closed", "dormant", "struck-off")

/**
 * The country comes from searchCountryCode, which the caller passes, not from any field of
 * company.
 */
@Composable
internal fun CompanyCard(
    company: KybCompanySearchResult,
    isSelected: Boolean,
    onClick: () -> Unit,
    searchCountryCode: String? = null,
    modifier: Modifier = Modifier,
) {
    // Trimming before takeIf turns whitespace-only values into null, so a registration number of "
    // " hides the whole registration line instead of showing an empty label.
    val regNum  = company.registrationNumber?.trim()?.takeIf { it.isNotBlank() }
    val status  = company.status?.trim()?.takeIf { it.isNotBlank() }
    val type    = company.type?.trim()?.takeIf { it.isNotBlank() }
    // The code length picks the lookup: a two-letter code such as "DE" goes to fromAlpha2, a
    // three-letter code goes to from, and null or any other length gives no country, which only
    // hides the country text.
    val country = when (searchCountryCode?.length) {
        2 -> Country.fromAlpha2(searchCountryCode)
        3 -> Country.from(searchCountryCode)
        else -> null
    }

    // clickable wraps the whole card, so a tap on the name, the badges or the indicator calls
    // onClick.
    Card(
        modifier = modifier.fillMaxWidth().clickable { onClick() },
        shape    = RoundedCornerShape(ThemeManager.radiusButton),
        colors   = CardDefaults.cardColors(containerColor = ThemeManager.surface2),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = DiditDimensions.spacingMD, end = DiditDimensions.spacingLG)
                .padding(vertical = DiditDimensions.spacingMD),
            verticalAlignment     = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
        ) {
            // weight(1f) gives the text column the width left after the indicator, which keeps the
            // indicator at the row's end while a long name ellipsizes on one line.
            Column(
                modifier            = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    text     = company.name,
                    color    = ThemeManager.pillText,
                    fontSize = 14.sp,
                    fontWeight    = FontWeight.Medium,
                    letterSpacing = (-0.3).sp,
                    maxLines  = 1,
                    overflow  = TextOverflow.Ellipsis,
                )
                // The country label sits inside this block, so a known country without a
                // registration number is not shown at all.
                if (regNum != null) {
                    DiditFlowRow(
                        horizontalSpacing = 6.dp,
                        verticalSpacing = 2.dp,
                    ) {
                        // Country text only (no flag)
                        if (country != null) {
                            Text(
                                text       = country.name,
                                color      = ThemeManager.pillText.copy(alpha = 0.5f),
                                fontSize   = 9.sp,
                                fontWeight = FontWeight.Medium,
                                maxLines     = 1,
                                softWrap     = false,
                            )
                            // The separator is drawn only together with a country, so without one
                            // the row starts directly at the Reg: label.
                            Text(
                                text       = "•",
                                color      = ThemeManager.pillText.copy(alpha = 0.3f),
                                fontSize   = 9.sp,
                                fontWeight = FontWeight.Medium,
                                maxLines     = 1,
                                softWrap     = false,
                            )
                        }
                        // Registration number with label
                        Text(
                            text       = "Reg:",
                            color      = ThemeManager.pillText.copy(alpha = 0.4f),
                            fontSize   = 9.sp,
                            fontWeight = FontWeight.Medium,
                            maxLines     = 1,
                            softWrap     = false,
                        )
                        Text(
                            text       = regNum,
                            color      = ThemeManager.pillText.copy(alpha = 0.5f),
                            fontSize   = 9.sp,
                            fontWeight = FontWeight.Medium,
                            maxLines     = 1,
                            softWrap     = false,
                        )
                    }
                }
                // Status + Type badges
                if (status != null || type != null) {
                    // This row is skipped when both values are null, so no empty spacing is added
                    // under the name.
                    DiditFlowRow(
                        horizontalSpacing = 4.dp,
                        verticalSpacing = 4.dp,
                    ) {
                        if (status != null) {
                            StatusBadge(status)
                        }
                        if (type != null) {
                            TypeBadge(type)
                        }
                    }
                }
            }
            // The indicator only mirrors isSelected and gets no click handler here, so selection
            // changes come from the card's onClick.
            ThemedRadioIndicator(isSelected = isSelected)
        }
    }
}

@Composable
private fun StatusBadge(status: String) {
    // Status colors are picked by the normalized value; the badge shows the original text
    val normalized = status.lowercase().trim()
    // Trace: "Dissolved" normalizes to "dissolved", matches INACTIVE_STATUSES and gets that
    // triple, while "pending" matches neither set and gets the same neutral colors that TypeBadge
    // uses.
    val (bgColor, borderColor, textColor) = when {
        normalized in ACTIVE_STATUSES   -> Triple(Color(0x2641D97F), Color(0x4041D97F), Color(0xFF1A8A4A))
        normalized in INACTIVE_STATUSES -> Triple(Color(0x26E66E00), Color(0x40E66E00), Color(0xFFB2531A))
        else -> Triple(
            ThemeManager.pillText.copy(alpha = 0.06f),
            ThemeManager.pillText.copy(alpha = 0.15f),
            ThemeManager.pillText.copy(alpha = 0.7f),
        )
    }
    // The status text is passed on as it was received, and BadgePill uppercases it, so "Dissolved"
    // is displayed as DISSOLVED.
    BadgePill(status, bgColor, borderColor, textColor)
}

@Composable
private fun TypeBadge(type: String) {
    BadgePill(
        text        = type,
        bgColor     = ThemeManager.pillText.copy(alpha = 0.06f),
        borderColor = ThemeManager.pillText.copy(alpha = 0.15f),
        textColor   = ThemeManager.pillText.copy(alpha = 0.7f),
    )
}

/**
 * Background and border share RoundedCornerShape(50), which rounds each corner by half the smaller
 * side, and padding is applied after both so it sits inside the border.
 */
@Composable
private fun BadgePill(
    text: String,
    bgColor: Color,
    borderColor: Color,
    textColor: Color,
) {
    // Setting lineHeight equal to fontSize keeps the pill height close to the 9.sp text plus 6.dp
    // of padding above and below.
    Text(
        text       = text.uppercase(),
        color      = textColor,
        fontSize   = 9.sp,
        fontWeight = FontWeight.Medium,
        maxLines     = 1,
        letterSpacing = 0.5.sp,
        lineHeight = 9.sp,
        modifier   = Modifier
            .background(bgColor,     RoundedCornerShape(50))
            .border(1.dp, borderColor, RoundedCornerShape(50))
            .padding(horizontal = 8.dp, vertical = 6.dp),
    )
}
