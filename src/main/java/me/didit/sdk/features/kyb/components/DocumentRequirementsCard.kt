/*
 * Renders a themed card that lists the document fields which must match, taken from
 * requirements.mustMatch, and renders nothing when that list is null or empty. Each entry's key is
 * turned into a label through REQUIREMENT_FIELD_LABELS or a humanized fallback. The label and the
 * entry's optional value are joined into a two-style annotated line shown beside a check icon. All
 * colors are read from ThemeManager, so the card follows the active theme.
 */
package me.didit.sdk.features.kyb.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.didit.sdk.R
import me.didit.sdk.models.kyb.KybDocumentRequirements
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.ThemeManager

@Composable
internal fun DocumentRequirementsCard(
    requirements: KybDocumentRequirements?,
    modifier: Modifier = Modifier,
) {
    // orEmpty turns both a null requirements object and a null mustMatch into an empty list, so
    // one emptiness check covers every missing case.
    val mustMatch = requirements?.mustMatch.orEmpty()
    // Returning here also skips the trailing spacer, so the caller's layout gets no stray gap when
    // there is nothing to show.
    if (mustMatch.isEmpty()) return

    Column(modifier = modifier.fillMaxWidth()) {
        // Clip and border use the same 16dp rounded shape, so the translucent background stays
        // inside the outline; padding comes last so it insets the content within the border.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(
                    color = ThemeManager.surface2.copy(alpha = 0.3f),
                )
                .border(
                    width = 1.dp,
                    color = ThemeManager.pillText.copy(alpha = 0.15f),
                    shape = RoundedCornerShape(16.dp),
                )
                .padding(16.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    text = stringResource(R.string.kyb_documents_requirements_title),
                    color = ThemeManager.primary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )

                // Entries render in list order; for example, an unmapped key trade_name would show
                // as Trade name.
                for (field in mustMatch) {
                    // Unknown field keys fall back to a humanized form of the key itself
                    val label = REQUIREMENT_FIELD_LABELS[field.field]?.let { stringResource(it) }
                        ?: field.field.replace('_', ' ')
                            .replaceFirstChar { it.uppercase() }
                    val value = field.value

                    val annotated = buildAnnotatedString {
                        withStyle(SpanStyle(color = ThemeManager.secondary.copy(alpha = 0.7f))) {
                            append(label)
                        }
                        // A null or empty value leaves the label alone, so no dangling dash is
                        // appended.
                        if (!value.isNullOrEmpty()) {
                            withStyle(
                                SpanStyle(
                                    color = ThemeManager.primary,
                                    fontWeight = FontWeight.SemiBold,
                                ),
                            ) {
                                // The dash and value get the bold primary color, standing out
                                // against the dimmed label.
                                append(" — $value")
                            }
                        }
                    }

                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // A null contentDescription marks the icon as decorative, so accessibility
                        // services read only the text next to it.
                        Icon(
                            imageVector = Icons.Default.Check,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = ThemeManager.button1,
                        )
                        // weight(1f) gives the text the row width left after the icon, so long
                        // values wrap inside the card, while Alignment.Top keeps the icon level
                        // with the first line.
                        Text(
                            text = annotated,
                            modifier = Modifier.weight(1f),
                            fontSize = 13.sp,
                            lineHeight = 18.sp,
                        )
                    }
                }
            }
        }
        // The spacer sits outside the bordered Box, so the gap falls below the card rather than
        // inside it.
        Spacer(modifier = Modifier.height(DiditDimensions.spacingXL))
    }
}

/**
 * Maps wire field keys to string resource ids; any key missing here uses the humanized fallback in
 * the loop.
 */
private val REQUIREMENT_FIELD_LABELS: Map<String, Int> = mapOf(
    "company_name" to R.string.kyb_documents_requirements_field_company_name,
    "company_type" to R.string.kyb_documents_requirements_field_company_type,
    "incorporation_date" to R.string.kyb_documents_requirements_field_incorporation_date,
    "location_of_registration" to R.string.kyb_documents_requirements_field_location_of_registration,
    "registered_address" to R.string.kyb_documents_requirements_field_registered_address,
    "registration_number" to R.string.kyb_documents_requirements_field_registration_number,
    "tax_number" to R.string.kyb_documents_requirements_field_tax_number,
)
