/*
 * Renders a card for one document group in a KYB step list, where the group's state (active,
 * completed or locked) sets the border, overall opacity, round badge and status pill. The group
 * key picks a fixed list of document subtypes, which an optional config map can narrow, and the
 * names of the remaining subtypes are joined into one styled "accepted, any one of" line. Each
 * name comes first from a country-specific lookup by company country code and otherwise from a
 * generic string-resource table. A separate helper turns a group key into display text, using
 * fixed English labels for known keys and title-casing unknown ones, so "bank_statement" becomes
 * "Bank Statement".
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.didit.sdk.R
import me.didit.sdk.models.kyb.KybDocSubtypeConfigRaw
import me.didit.sdk.ui.theme.ThemeManager

// ─── Subtypes by group ─────────────────────────────────────────────────────────

private val KYB_SUBTYPES_BY_GROUP: Map<String, List<String>> = mapOf(
    "LEGAL_PRESENCE" to listOf(
        "CERTIFICATE_OF_INCORPORATION",
        "CERTIFICATE_OF_GOOD_STANDING",
        "CERTIFICATE_OF_INCUMBENCY",
        "REGISTRY_EXCERPT",
        "BUSINESS_LICENSE",
        "TAX_REGISTRATION",
    ),
    "COMPANY_DETAILS" to listOf(
        "CONFIRMATION_STATEMENT",
        "ANNUAL_RETURN",
        "STATEMENT_OF_INFORMATION",
    ),
    "OWNERSHIP_STRUCTURE" to listOf(
        "SHAREHOLDER_REGISTRY",
        "MEMORANDUM_OF_ASSOCIATION",
        "ARTICLES_OF_ASSOCIATION",
    ),
    "REPRESENTATIVES_AUTHORIZATION" to listOf(
        "DIRECTOR_REGISTRY",
        "POWER_OF_ATTORNEY",
        "TRUST_AGREEMENT",
    ),
    "OTHER" to listOf("UNKNOWN"),
)

/**
 * Generic string resource for each subtype key, consulted only when no country-specific name
 * exists; a key found in neither place is dropped from the card rather than shown raw.
 */
private val SUBTYPE_LABELS: Map<String, Int> = mapOf(
    "CERTIFICATE_OF_INCORPORATION" to R.string.kyb_subtype_certificate_of_incorporation,
    "CERTIFICATE_OF_GOOD_STANDING" to R.string.kyb_subtype_certificate_of_good_standing,
    "CERTIFICATE_OF_INCUMBENCY" to R.string.kyb_subtype_certificate_of_incumbency,
    "REGISTRY_EXCERPT" to R.string.kyb_subtype_registry_excerpt,
    "BUSINESS_LICENSE" to R.string.kyb_subtype_business_license,
    "TAX_REGISTRATION" to R.string.kyb_subtype_tax_registration,
    "CONFIRMATION_STATEMENT" to R.string.kyb_subtype_confirmation_statement,
    "ANNUAL_RETURN" to R.string.kyb_subtype_annual_return,
    "STATEMENT_OF_INFORMATION" to R.string.kyb_subtype_statement_of_information,
    "SHAREHOLDER_REGISTRY" to R.string.kyb_subtype_shareholder_registry,
    "MEMORANDUM_OF_ASSOCIATION" to R.string.kyb_subtype_memorandum_of_association,
    "ARTICLES_OF_ASSOCIATION" to R.string.kyb_subtype_articles_of_association,
    "DIRECTOR_REGISTRY" to R.string.kyb_subtype_director_registry,
    "POWER_OF_ATTORNEY" to R.string.kyb_subtype_power_of_attorney,
    "TRUST_AGREEMENT" to R.string.kyb_subtype_trust_agreement,
    "UNKNOWN" to R.string.kyb_subtype_unknown,
)

// ─── Document group card ───────────────────────────────────────────────────────

/** Card for one KYB document group, showing its state and the accepted subtypes. */
@Composable
fun DocumentGroupCard(
    groupLabel: String,
    groupKey: String,
    subtypeConfig: Map<String, KybDocSubtypeConfigRaw>?,
    index: Int,
    state: GroupState,
    modifier: Modifier = Modifier,
    companyCountryCode: String? = null,
) {
    // Border strength falls from ACTIVE (0.4) to COMPLETED (0.15) to LOCKED (0.1), so the current
    // group stands out most.
    val borderColor = when (state) {
        GroupState.ACTIVE -> ThemeManager.pillText.copy(alpha = 0.4f)
        GroupState.COMPLETED -> ThemeManager.pillText.copy(alpha = 0.15f)
        GroupState.LOCKED -> ThemeManager.pillText.copy(alpha = 0.1f)
    }
    // The card alpha multiplies with every inner alpha, so on a locked card the lock tint of 0.4
    // shows at about 0.6 × 0.4 = 0.24.
    val cardAlpha = if (state == GroupState.LOCKED) 0.6f else 1f

    // Subtypes explicitly disabled in the config are hidden
    val enabledSubtypes = (KYB_SUBTYPES_BY_GROUP[groupKey.uppercase()] ?: emptyList())
        .filter { subtypeConfig?.get(it)?.enabled != false }

    // Modifier order matters: alpha comes first so the border fades too, clip precedes border so
    // both share the 16dp corners, and padding comes last so content sits inside the border.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .alpha(cardAlpha)
            .clip(RoundedCornerShape(16.dp))
            .border(1.dp, borderColor, RoundedCornerShape(16.dp))
            .padding(16.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Badge fill uses the button color only once the group is completed, which is why the
            // check icon below is tinted with the button text color.
            val circleColor = when (state) {
                GroupState.ACTIVE -> ThemeManager.surface2
                GroupState.COMPLETED -> ThemeManager.button1
                GroupState.LOCKED -> ThemeManager.surface2.copy(alpha = 0.5f)
            }
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .background(circleColor),
                contentAlignment = Alignment.Center,
            ) {
                when (state) {
                    // index is zero-based while the badge shows a one-based step number, so index
                    // 0 displays "1".
                    GroupState.ACTIVE -> Text(
                        text = (index + 1).toString(),
                        color = ThemeManager.pillText,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Icons carry no content description because the pill text next to the title
                    // already states the group's status.
                    GroupState.COMPLETED -> Icon(
                        imageVector = Icons.Default.Check,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = ThemeManager.buttonText1,
                    )
                    GroupState.LOCKED -> Icon(
                        imageVector = Icons.Default.Lock,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = ThemeManager.pillText.copy(alpha = 0.4f),
                    )
                }
            }

            // weight(1f) gives the text column all width left after the 32dp badge and the 12dp
            // gap, so a long subtype list wraps instead of pushing the card wider.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = groupLabel,
                        color = ThemeManager.primary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Pill text is localized from resources, whereas groupLabel arrives already
                    // resolved from the caller.
                    val pillLabel = when (state) {
                        GroupState.ACTIVE -> stringResource(R.string.kyb_documents_required_now)
                        GroupState.COMPLETED -> stringResource(R.string.kyb_documents_uploaded)
                        GroupState.LOCKED -> stringResource(R.string.kyb_documents_next)
                    }
                    val pillBackground = when (state) {
                        GroupState.ACTIVE -> ThemeManager.surface2
                        GroupState.COMPLETED -> ThemeManager.button1.copy(alpha = 0.15f)
                        GroupState.LOCKED -> ThemeManager.surface2.copy(alpha = 0.4f)
                    }
                    val pillForeground = when (state) {
                        GroupState.ACTIVE -> ThemeManager.pillText
                        GroupState.COMPLETED -> ThemeManager.button1
                        GroupState.LOCKED -> ThemeManager.pillText.copy(alpha = 0.5f)
                    }
                    // RoundedCornerShape(50) is a percentage, so the pill gets fully rounded ends
                    // at any height.
                    Text(
                        text = pillLabel,
                        modifier = Modifier
                            .background(pillBackground, RoundedCornerShape(50))
                            .padding(horizontal = 8.dp, vertical = 3.dp),
                        color = pillForeground,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }

                // The list is empty when the group key is not in the subtype table or every
                // subtype is disabled; the lookup uppercases the key, so "legal_presence" still
                // matches. Only an explicit enabled = false hides a subtype, so a null config or a
                // missing entry keeps it shown.
                if (enabledSubtypes.isNotEmpty()) {
                    Spacer(Modifier.height(2.dp))
                    // Resolved once, outside the per-subtype loop, since the prefix is the same
                    // for every name.
                    val anyLabel = stringResource(R.string.kyb_documents_accepted_any_one)
                    // Country-specific names take precedence over the generic labels
                    val resolvedNames = enabledSubtypes.mapNotNull { key ->
                        val res = KybCountryDocumentNames.subtypeRes(key, companyCountryCode)
                            ?: SUBTYPE_LABELS[key]
                        // stringResource is composable, so names are resolved during composition;
                        // mapNotNull drops keys with no resource id from either source.
                        res?.let { stringResource(it) }
                    }

                    // Builds one styled string: the prefix and separators are dimmed to 70% while
                    // each name is full-strength and medium weight. For names A and B the result
                    // is "prefix: " dim, "A" bold, ", " dim, "B" bold.
                    val annotated = AnnotatedString.Builder().apply {
                        withStyle(
                            SpanStyle(color = ThemeManager.secondary.copy(alpha = 0.7f)),
                        ) { append("$anyLabel: ") }
                        // The separator is added only before the second and later names, so there
                        // is no leading or trailing comma.
                        resolvedNames.forEachIndexed { idx, name ->
                            if (idx > 0) withStyle(
                                SpanStyle(color = ThemeManager.secondary.copy(alpha = 0.7f)),
                            ) { append(", ") }
                            withStyle(SpanStyle(color = ThemeManager.secondary, fontWeight = FontWeight.Medium)) {
                                append(name)
                            }
                        }
                    }.toAnnotatedString()
                    // No color is passed because every span of the annotated string sets its own
                    // color.
                    Text(
                        text = annotated,
                        fontSize = 13.sp,
                        lineHeight = 18.sp,
                    )
                }
            }
        }
    }
}

/** Readable label for a document group key. */
fun getDocumentGroupLabel(group: String): String = when (group.uppercase()) {
    "LEGAL_PRESENCE" -> "Legal presence"
    "COMPANY_DETAILS" -> "Company details"
    "OWNERSHIP_STRUCTURE" -> "Ownership structure"
    "REPRESENTATIVES_AUTHORIZATION" -> "Representatives authorization"
    "OTHER" -> "Other"
    else -> group.replace('_', ' ').split(' ').joinToString(" ") { word ->
        word.replaceFirstChar { it.uppercase() }
    }
}
