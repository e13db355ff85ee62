package me.didit.sdk.features.kyb.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.collections.listOf
import kotlin.text.Regex
import me.didit.sdk.R
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Each entry except "other" has its own label in roleLabel; "other" takes the fallback branch.
 */
private val REPRESENTATIVE_ROLES = listOf("director", "non_executive_director", "chairman", "secretary", "authorized_signatory", "representative", "founder", "legal_advisor", "other")

/** Maps a role key to its display string resource; unknown roles fall back to "other". */
private fun roleLabel(role: String): Int = when (role) {
    "trustee" -> R.string.kyb_role_trustee
    "non_executive_director" -> R.string.kyb_role_non_executive_director
    "secretary" -> R.string.kyb_role_secretary
    "authorized_signatory" -> R.string.kyb_role_authorized_signatory
    "founder" -> R.string.kyb_role_founder
    "representative" -> R.string.kyb_role_representative
    "protector" -> R.string.kyb_role_protector
    "beneficiary" -> R.string.kyb_role_beneficiary
    "legal_advisor" -> R.string.kyb_role_legal_advisor
    "ubo" -> R.string.kyb_role_ubo
    "director" -> R.string.kyb_role_director
    "shareholder" -> R.string.kyb_role_shareholder
    "chairman" -> R.string.kyb_role_chairman
    "settlor" -> R.string.kyb_role_settlor
    else -> R.string.kyb_role_other
}

/** Validate the KYB KeyPersonEditor form. */
private fun validateEditorFields(
    isCompany: Boolean, name: String, email: String, role: String,
    ownershipSlider: Float, nationality: String,
    showRoleSelector: Boolean, emailRequired: Boolean,
): Map<String, String> {
    // Keys are field names; an empty map means the form is valid.
    val errors = mutableMapOf<String, String>()
    if (name.isBlank()) errors["name"] = "Name is required"
    // Exactly one email error per call: a required, blank email reports "required" and skips the
    // format check, and an optional blank email passes.
    if (emailRequired && email.isBlank()) {
        errors["email"] = "Email is required"
    } else if (email.isNotBlank() && !EDITOR_EMAIL_REGEX.matches(email.trim())) {
        errors["email"] = "Invalid email format"
    }
    // Role is checked only for individuals when the role selector is shown.
    if (!isCompany && showRoleSelector && role.isBlank()) {
        errors["role"] = "Role is required"
    }
    // Both bounds are inclusive, so 0 and 100 are valid.
    if (ownershipSlider < 0 || ownershipSlider > 100) errors["ownership"] = "Must be 0-100"
    if (nationality.isBlank()) {
        errors["nationality"] = if (isCompany) "Country of incorporation is required" else "Nationality is required"
    }
    return errors
}

private val EDITOR_EMAIL_REGEX = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")

/** One-line warning shown under a missing/invalid required field. */
@Composable
private fun FieldErrorText(error: String?) {
    // Only null hides the row; an empty string still takes up space.
    if (error == null) return
    Text(
        text = error,
        color = Color(0xFFEF4444),
        fontSize = 12.sp,
        modifier = Modifier.padding(start = 8.dp, top = 4.dp),
    )
}

@Composable
private fun EditorLabel(text: String, required: Boolean = false) {
    val full = buildAnnotatedString {
        append(text.uppercase())
        // The asterisk is added after uppercasing and coloured separately from the label.
        if (required) withStyle(SpanStyle(color = Color(0xFFEF4444))) { append(" *") }
    }
    Text(
        full, color = ThemeManager.surface1,
        fontSize = 12.sp, fontWeight = FontWeight.Medium,
        letterSpacing = 0.5.sp, modifier = Modifier.padding(start = 8.dp, bottom = 8.dp),
    )
}

@Composable
private fun EditorTextField(value: String, onValueChange: (String) -> Unit, placeholder: String, keyboardType: KeyboardType = KeyboardType.Text) {
    // The same shape is used for border and clip, so the background follows the rounded corners.
    val radius = RoundedCornerShape(ThemeManager.radiusButton)
    BasicTextField(value = value, onValueChange = onValueChange, modifier = Modifier.fillMaxWidth(),
        textStyle = DiditTypography.body.copy(color = ThemeManager.pillText), singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        cursorBrush = SolidColor(ThemeManager.button1),
        decorationBox = { inner ->
            Box(modifier = Modifier.fillMaxWidth().border(2.dp, ThemeManager.surface2, radius).clip(radius).background(ThemeManager.surface2).padding(16.dp), contentAlignment = Alignment.CenterStart) {
                // A whitespace-only value hides the placeholder; inner() is drawn after it, on
                // top.
                if (value.isEmpty()) Text(placeholder, style = DiditTypography.body, color = ThemeManager.placeholder)
                inner()
            }
        },
    )
}
