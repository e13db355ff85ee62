/*
 * Renders one key person of a KYB form as a row card. The left column shows a resolved display
 * name, a meta line of position, role and nationality, and an optional ownership line. The right
 * side holds a type badge and a remove control. Every label is derived from the KybKeyPersonInput
 * on each recomposition, and the card keeps no state of its own. Taps are only reported through
 * onEdit and onRemove, and the invalid flag changes nothing but the border colour.
 */
package me.didit.sdk.features.kyb.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import me.didit.sdk.models.kyb.KybKeyPersonInput
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Reusable key-person card:
 *  - Tappable name row + trailing pencil to edit
 *  - KYC / KYB type badge + X to remove
 */
@Composable
internal fun KeyPersonCard(
    person: KybKeyPersonInput,
    onEdit: () -> Unit,
    onRemove: () -> Unit,
    invalid: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // The entity type must equal "company" exactly; any other value, including null, renders the
    // person as an individual with the KYC badge.
    val isCompany = person.entityType == "company"
    // Names resolve in order: company name (companies only), then full name, then "Untitled" when
    // both first and last names are blank, else the parts joined and trimmed. For example,
    // firstName "Ana" with a null lastName gives "Ana ", which is trimmed to "Ana".
    val displayName = when {
        isCompany && !person.companyName.isNullOrBlank() -> person.companyName
        !person.fullName.isNullOrBlank() -> person.fullName
        person.firstName.isNullOrBlank() && person.lastName.isNullOrBlank() -> "Untitled"
        else -> "${person.firstName ?: ""} ${person.lastName ?: ""}".trim()
    }

    // Secondary text, both icons and the dot separators share this 60%-opacity variant of the pill
    // text colour.
    val metaText = ThemeManager.pillText.copy(alpha = 0.6f)
    // The 1 dp border is always drawn and is only transparent when valid, so toggling invalid does
    // not shift the layout.
    val errorBorder = if (invalid) Color(0xFFE53E3E) else Color.Transparent
    val radius = RoundedCornerShape(ThemeManager.radiusButton)

    val ownershipPct = person.ownershipPercent

    // Build the role line: capitalized role with underscores turned into spaces.
    val roleLine = buildString {
        // For companies the role field is ignored and this fixed label takes its place.
        if (isCompany) {
            append("Corporate shareholder")
        } else {
            // A role such as "beneficial_owner" becomes "Beneficial owner", since only the first
            // character is upper-cased. A null role leaves roleLine empty, which hides it and its
            // separators below.
            person.role?.let { raw ->
                append(raw.replaceFirstChar { it.uppercase() }.replace('_', ' '))
            }
        }
    }
    val hasPosition = !person.position.isNullOrBlank()
    // A blank nationality becomes null, so the flag and code are skipped entirely rather than
    // drawn empty.
    val roleNat = person.nationality?.takeIf { it.isNotBlank() }

    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(radius)
            .background(ThemeManager.surface2)
            .border(1.dp, errorBorder, radius)
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The weight gives this column all leftover width, so the badge and remove button keep
        // their natural size.
        Column(modifier = Modifier.weight(1f)) {
            // Name + pencil (tap to edit)
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onEdit),
            ) {
                // A single line keeps a long name from growing the card's height; the pencil icon
                // keeps its slot beside it.
                Text(
                    text = displayName ?: "Untitled",
                    color = ThemeManager.pillText,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    letterSpacing = (-0.78).sp,
                    maxLines = 1,
                    modifier = Modifier.weight(1f),
                )
                Icon(
                    imageVector = Icons.Default.Edit,
                    contentDescription = null,
                    tint = metaText,
                    modifier = Modifier.size(16.dp),
                )
            }

            Spacer(modifier = Modifier.height(4.dp))

            // Position · Role · Nationality (flag + CODE)
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // A middle dot appears only between two visible items: after the position when a
                // role follows, and before the nationality when a position or role precedes it.
                if (hasPosition) {
                    Text(person.position!!, color = metaText, fontSize = 12.sp, maxLines = 1)
                    if (roleLine.isNotBlank()) Text("·", color = metaText, fontSize = 12.sp)
                }
                if (roleLine.isNotBlank()) {
                    Text(roleLine, color = metaText, fontSize = 12.sp, maxLines = 1)
                }
                roleNat?.let { nat ->
                    if (hasPosition || roleLine.isNotBlank()) Text("·", color = metaText, fontSize = 12.sp)
                    // The flag receives the lowercased code while the label shows it uppercased,
                    // so "de" loads the flag and "DE" is displayed.
                    RemoteFlagView(nat.lowercase(), 14.dp)
                    Text(
                        text = nat.uppercase(),
                        color = metaText,
                        fontSize = 12.sp,
                        maxLines = 1,
                    )
                }
            }

            // Ownership
            if (ownershipPct != null && ownershipPct > 0) {
                Spacer(modifier = Modifier.height(4.dp))
                // Math.rint rounds half to even before the Int conversion, so 24.5 shows "24%" and
                // 25.5 shows "26%"; null, zero or negative ownership hides this line.
                Text(
                    text = "${Math.rint(ownershipPct).toInt()}% · Ownership",
                    color = metaText,
                    fontSize = 12.sp,
                )
            }
        }

        // Badge + remove
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Companies get a purple KYB pill, and everyone else gets a KYC pill coloured with the
            // theme's button colour on a fixed light-blue background.
            Text(
                text = if (isCompany) "KYB" else "KYC",
                color = if (isCompany) Color(0xFF7F2BD8) else ThemeManager.button1,
                fontSize = 10.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 10.sp,
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(if (isCompany) Color(0xFFEFE4FD) else Color(0xFFE9EFFE))
                    .padding(horizontal = 8.dp, vertical = 4.dp),
            )
            // The 24 dp circular box gives the 16 dp close icon a larger tap area and clips its
            // ripple to a circle.
            Box(
                modifier = Modifier
                    .size(24.dp)
                    .clip(CircleShape)
                    .clickable(onClick = onRemove),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = null,
                    tint = metaText,
                    modifier = Modifier.size(16.dp),
                )
            }
        }
    }
}
