/*
 * Renders a form for adding or editing one key person of a business, either a person or a company,
 * and passes a KybKeyPersonInput to onSave once the fields pass validation. KeyPersonEditor keeps
 * each field in its own remembered state, seeded from the initial input. The section and the
 * entity type decide which fields, role chips and labels appear. Each field edit writes its state
 * and drops the matching key from the errors map. The submit button runs validateEditorFields plus
 * an ownership-required check, then either stores the errors for FieldErrorText to show or builds
 * a trimmed payload.
 */
package me.didit.sdk.features.kyb.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.collections.listOf
import kotlin.math.round
import kotlin.text.Regex
import me.didit.sdk.R
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.features.document.components.CountrySelectionModal
import me.didit.sdk.models.Country
import me.didit.sdk.models.kyb.KybKeyPersonInput
import me.didit.sdk.models.kyb.KybRoleSettingRaw
import me.didit.sdk.models.kyb.partyRequiresEmail
import me.didit.sdk.ui.components.DiditFlowRow
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Chip order for the representative section's role selector; each key is resolved to its label by
 * roleLabel, and "other" reaches that function's fallback branch.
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
    // Keys match the ones the editor reads through errors[...] and clears on edit: name, email,
    // role, ownership and nationality; an empty map means the form may be saved.
    val errors = mutableMapOf<String, String>()
    if (name.isBlank()) errors["name"] = "Name is required"
    if (emailRequired && email.isBlank()) {
        errors["email"] = "Email is required"
    } else if (email.isNotBlank() && !EDITOR_EMAIL_REGEX.matches(email.trim())) {
        errors["email"] = "Invalid email format"
    }
    // Role is required only for a person where the role selector applies; the caller passes the
    // section flag and this line re-applies the person check, so a company in the representative
    // section is never asked for a role.
    if (!isCompany && showRoleSelector && role.isBlank()) {
        errors["role"] = "Role is required"
    }
    // Range guard on the ownership value; the editor clamps both slider and typed values into
    // 0..100 before they reach it.
    if (ownershipSlider < 0 || ownershipSlider > 100) errors["ownership"] = "Must be 0-100"
    // The same nationality value serves as the country of incorporation for a company, so only the
    // message differs.
    if (nationality.isBlank()) {
        errors["nationality"] = if (isCompany) "Country of incorporation is required" else "Nationality is required"
    }
    return errors
}

private val EDITOR_EMAIL_REGEX = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")

/** One-line warning shown under a missing/invalid required field. */
@Composable
internal fun FieldErrorText(error: String?) {
    // Renders nothing for a null error, so a valid field takes no extra height.
    if (error == null) return
    Text(
        text = error,
        color = Color(0xFFEF4444),
        fontSize = 12.sp,
        modifier = Modifier.padding(start = 8.dp, top = 4.dp),
    )
}

/**
 * Field caption, upper-cased with Kotlin's locale-invariant rules; a required field gets a
 * trailing asterisk in its own span style, so only the marker is tinted.
 */
@Composable
internal fun EditorLabel(text: String, required: Boolean = false) {
    val full = buildAnnotatedString {
        append(text.uppercase())
        if (required) withStyle(SpanStyle(color = Color(0xFFEF4444))) { append(" *") }
    }
    Text(
        full, color = ThemeManager.surface1,
        fontSize = 12.sp, fontWeight = FontWeight.Medium,
        letterSpacing = 0.5.sp, modifier = Modifier.padding(start = 8.dp, bottom = 8.dp),
    )
}

/**
 * Single-line text input shared by the editor's text fields; the caller owns the value and gets
 * every edit through onValueChange, and the keyboard type only changes which soft keyboard is
 * offered.
 */
@Composable
internal fun EditorTextField(value: String, onValueChange: (String) -> Unit, placeholder: String, keyboardType: KeyboardType = KeyboardType.Text) {
    val radius = RoundedCornerShape(ThemeManager.radiusButton)
    BasicTextField(value = value, onValueChange = onValueChange, modifier = Modifier.fillMaxWidth(),
        textStyle = DiditTypography.body.copy(color = ThemeManager.pillText), singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        cursorBrush = SolidColor(ThemeManager.button1),
        decorationBox = { inner ->
            Box(modifier = Modifier.fillMaxWidth().border(2.dp, ThemeManager.surface2, radius).clip(radius).background(ThemeManager.surface2).padding(16.dp), contentAlignment = Alignment.CenterStart) {
                // The placeholder sits in the same Box beneath the inner field and disappears as
                // soon as value is non-empty, so it never overlaps typed text.
                if (value.isEmpty()) Text(placeholder, style = DiditTypography.body, color = ThemeManager.placeholder)
                inner()
            }
        },
    )
}

/**
 * Key-person editor used for both adding (`initial == null`) and editing
 * (`initial != null`).
 *
 * Header with × close pill, person/company toggle in the shareholder section,
 * contextual fields per entity type, ownership input with slider, nationality
 * picker (delegates to [CountrySelectionModal]), role chip selector for the
 * representative section, info card, and the submit button pinned to the bottom.
 *
 * @param initial prefill for the edit flow; null means adding
 * @param section which section this entry belongs to — drives the role default,
 *   the person/company toggle and the role chip selector
 * @param roleSettings role settings used for the email requirement and the
 *   skip-verification toggle (representative section only)
 * @param ownershipRequired marks the ownership field as required
 */
@Composable
fun KeyPersonEditor(
    initial: KybKeyPersonInput?,
    section: PartySection,
    roleSettings: List<KybRoleSettingRaw>?,
    ownershipRequired: Boolean,
    onSave: (KybKeyPersonInput) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // isEdit only switches the title; adding and editing otherwise share the same state and save
    // path.
    val isEdit = initial != null
    val isShareholder = section == PartySection.SHAREHOLDER
    val sectionUsesRoles = section == PartySection.REPRESENTATIVE

    // Default role per section, used when the input has no role
    val defaultRole = when (section) {
        PartySection.UBO -> "ubo"
        PartySection.SHAREHOLDER -> "shareholder"
        PartySection.REPRESENTATIVE -> "director"
    }

    // All form state is remembered without keys, so it is seeded from initial only on first
    // composition; a new initial passed to an editor already on screen does not refill the fields.
    var entityType by remember { mutableStateOf(initial?.entityType ?: "person") }
    // One name field serves both entity types: it is prefilled from fullName, else companyName,
    // and on save it is written back to whichever of the two matches the current entity type.
    var fullName by remember { mutableStateOf(initial?.fullName ?: initial?.companyName ?: "") }
    var email by remember { mutableStateOf(initial?.email ?: "") }
    // A null role falls back to the section default, but a role that is present and blank is kept
    // as is and is then caught by the role check for representative persons.
    var role by remember { mutableStateOf(initial?.role ?: defaultRole) }
    var position by remember { mutableStateOf(initial?.position ?: "") }
    // Falls back to the device's country when no nationality is given
    var nationality by remember {
        // If the default locale carries no country, nationality stays blank; the picker button
        // then shows its prompt and submit reports the nationality error until a country is
        // chosen.
        val initialNationality = initial?.nationality ?: ""
        mutableStateOf(
            if (initialNationality.isNotBlank()) initialNationality
            else Locale.getDefault().country.uppercase(Locale.ROOT),
        )
    }
    var registrationNumber by remember { mutableStateOf(initial?.registrationNumber ?: "") }
    // Controls the country modal that is rendered after the main Column.
    var showCountryPicker by remember { mutableStateOf(false) }
    // Current field errors keyed by field name; FieldErrorText reads them and each field's edit
    // removes its own key.
    var errors by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // Built once from the JVM's ISO country list: codes without an alpha-3 mapping or a Country
    // are dropped by mapNotNull, and the rest are sorted by display name for the modal.
    val countries = remember {
        Locale.getISOCountries()
            .mapNotNull { code -> CountryUtils.alpha2ToAlpha3(code)?.let { Country.from(it) } }
            .sortedBy { it.name }
    }
    // Recomputed only when nationality changes; it tries the value as an alpha-2 code first, then
    // falls back to Country.from, the factory the country list feeds alpha-3 codes to.
    val nationalityCountry = remember(nationality) {
        if (nationality.isBlank()) null
        else Country.fromAlpha2(nationality) ?: Country.from(nationality)
    }
    // Slider value, clamped to 0..100 even when the prefill is out of range; for example, a
    // prefilled 120.0 starts the slider at 100.
    var ownership by remember {
        mutableFloatStateOf((initial?.ownershipPercent ?: 0.0).toFloat().coerceIn(0f, 100f))
    }
    // Text shown in the numeric box, kept apart from the slider so text that is not yet a number
    // can stay on screen. A null prefill leaves it empty, which is what the ownership-required
    // check on submit looks at; a prefilled 25.0 shows as "25.0".
    var ownershipText by remember {
        mutableStateOf(initial?.ownershipPercent?.let { "$it" } ?: "")
    }
    // Holds the user's choice; it counts only while allowSkipVerification is true, both for the
    // email rule and in the saved payload.
    var skipVerification by remember { mutableStateOf(initial?.skipVerification ?: false) }

    // The tabs only ever set "person" or "company", and any prefilled value other than "company"
    // is treated as a person.
    val isCompany = entityType == "company"
    // Role chips appear only for a person in the representative section.
    val showRoleSelector = !isCompany && sectionUsesRoles
    // Looks up the first role setting whose role matches the current role. A missing list, a
    // section other than representative or no match yields false, which hides the skip toggle. The
    // value is recomputed whenever the selected role changes.
    val allowSkipVerification = remember(section, role, roleSettings) {
        if (section == PartySection.REPRESENTATIVE && roleSettings != null) {
            roleSettings.firstOrNull { it.role == role }?.allowSkip ?: false
        } else {
            false
        }
    }
    // The skip flag passed on is the user's choice only while the current role allows skipping, so
    // a switch left on from an earlier role is passed as false. The result drives the asterisk on
    // both email labels and the email check on submit.
    val emailRequired = partyRequiresEmail(role, skipVerification && allowSkipVerification, roleSettings)

    // Tapping anywhere outside a field clears focus and hides the keyboard.
    val focusManager = LocalFocusManager.current
    // Captured here so both the background tap handler and the submit button can clear focus and
    // hide the keyboard; the controller may be null, hence the safe calls.
    val keyboardController = LocalSoftwareKeyboardController.current

    Column(
        modifier = modifier
            .fillMaxWidth()
            .pointerInput(Unit) {
                // pointerInput is keyed on Unit, so this detector is installed once and keeps the
                // focus manager and controller from the first composition.
                detectTapGestures(
                    onTap = {
                        focusManager.clearFocus()
                        keyboardController?.hide()
                    },
                )
            }
            .padding(horizontal = 20.dp, vertical = DiditDimensions.spacingSM),
    ) {
        // Header — title centered, × close pill on the trailing edge
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(
                text = stringResource(
                    if (isEdit) me.didit.sdk.R.string.kyb_editor_title_edit
                    else me.didit.sdk.R.string.kyb_editor_title_add,
                ),
                style = DiditTypography.headline.copy(fontWeight = FontWeight.SemiBold),
                color = ThemeManager.primary,
                modifier = Modifier.align(Alignment.Center),
            )
            // The close pill calls onDismiss directly without calling onSave, and it has no
            // content description.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .size(32.dp)
                    .clip(CircleShape)
                    .background(ThemeManager.surface2)
                    .clickable { onDismiss() },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = ThemeManager.pillText,
                )
            }
        }
        Spacer(Modifier.height(16.dp))

        // Person/Company segmented toggle, shown in the shareholder section.
        if (isShareholder) {
            // Segmented control: the selected tab gets the background colour and accent text
            // inside the pill-shaped track. Switching type keeps every typed value; it changes
            // which fields show, which labels are used and how the name is saved.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(50))
                    .background(ThemeManager.surface2)
                    .padding(4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                EntityTab(
                    label = stringResource(me.didit.sdk.R.string.kyb_editor_entity_person),
                    selected = !isCompany,
                    onClick = { entityType = "person" },
                    modifier = Modifier.weight(1f),
                )
                EntityTab(
                    label = stringResource(me.didit.sdk.R.string.kyb_editor_entity_company),
                    selected = isCompany,
                    onClick = { entityType = "company" },
                    modifier = Modifier.weight(1f),
                )
            }

            Spacer(Modifier.height(16.dp))
        }

        // Form area — `weight(1f)` so it consumes all the space between the
        // header and the CTA pinned at the bottom; the form scrolls when it
        // overflows.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            // Full name / company name
            Column {
                EditorLabel(
                    text = stringResource(
                        if (isCompany) me.didit.sdk.R.string.kyb_editor_company_name
                        else me.didit.sdk.R.string.kyb_editor_full_name,
                    ),
                    required = true,
                )
                // Each edit also drops the name error, so the message clears on the first
                // keystroke and comes back only on the next submit.
                EditorTextField(
                    value = fullName,
                    onValueChange = { fullName = it; errors = errors - "name" },
                    placeholder = stringResource(
                        if (isCompany) me.didit.sdk.R.string.kyb_field_company_name_placeholder
                        else me.didit.sdk.R.string.kyb_field_full_name_placeholder,
                    ),
                )
                FieldErrorText(errors["name"])
            }

            // Registration number (company only)
            if (isCompany) {
                // The registration number is optional and has no validation or error slot.
                Column {
                    EditorLabel(
                        text = stringResource(me.didit.sdk.R.string.kyb_editor_registration_number),
                    )
                    EditorTextField(
                        value = registrationNumber,
                        onValueChange = { registrationNumber = it },
                        placeholder = stringResource(me.didit.sdk.R.string.kyb_field_registration_number_placeholder),
                    )
                }
            }

            // Email (person — first; company renders it after ownership)
            if (!isCompany) {
                // Email comes before the role chips for a person and after ownership for a
                // company; both blocks bind the same email state and error key, so switching type
                // keeps the text.
                Column {
                    EditorLabel(
                        text = stringResource(me.didit.sdk.R.string.kyb_editor_email),
                        required = emailRequired,
                    )
                    EditorTextField(
                        value = email,
                        onValueChange = { email = it; errors = errors - "email" },
                        placeholder = stringResource(me.didit.sdk.R.string.kyb_field_email_placeholder),
                        keyboardType = KeyboardType.Email,
                    )
                    FieldErrorText(errors["email"])
                }
            }

            // Role chip selector (Representative section)
            if (showRoleSelector) {
                Column {
                    EditorLabel(
                        text = stringResource(me.didit.sdk.R.string.kyb_editor_role),
                        required = true,
                    )
                    DiditFlowRow(horizontalSpacing = 8.dp, verticalSpacing = 8.dp) {
                        // Only these keys are offered; a prefilled role outside this list, such as
                        // "ubo", leaves every chip unselected and is saved unchanged unless a chip
                        // is tapped.
                        REPRESENTATIVE_ROLES.forEach { key ->
                            RoleChip(
                                label = stringResource(roleLabel(key)),
                                selected = role == key,
                                onClick = { role = key; errors = errors - "role" },
                            )
                        }
                    }
                    FieldErrorText(errors["role"])
                }
            }

            // Country of incorporation (company)
            if (isCompany) {
                // Company variant of the country field; it opens the same picker and reads the
                // same nationality error as the person variant.
                Column {
                    EditorLabel(
                        text = stringResource(me.didit.sdk.R.string.kyb_editor_country_of_incorporation),
                        required = true,
                    )
                    NationalityPickerButton(
                        country = nationalityCountry,
                        onClick = { showCountryPicker = true },
                    )
                    FieldErrorText(errors["nationality"])
                }
            }

            // Ownership
            Column {
                EditorLabel(
                    text = stringResource(me.didit.sdk.R.string.kyb_editor_ownership),
                    required = ownershipRequired,
                )
                // Numeric input with a "%" suffix on a filled pill. The slider
                // below mirrors the numeric value.
                Row(
                    modifier = Modifier
                        .width(140.dp)
                        .clip(RoundedCornerShape(ThemeManager.radiusButton))
                        .background(ThemeManager.surface2)
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Typed text is stored as is, and the slider follows only when the text parses
                    // as a float, clamped to 0..100. Example: typing 150 keeps "150" in the box
                    // but moves the slider to 100, and text that does not parse leaves the slider
                    // where it was.
                    BasicTextField(
                        value = ownershipText,
                        onValueChange = { newText ->
                            ownershipText = newText
                            errors = errors - "ownership"
                            newText.toFloatOrNull()?.let { v ->
                                ownership = v.coerceIn(0f, 100f)
                            }
                        },
                        modifier = Modifier.weight(1f),
                        textStyle = DiditTypography.body.copy(color = ThemeManager.pillText),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        singleLine = true,
                        cursorBrush = SolidColor(ThemeManager.button1),
                        decorationBox = { innerTextField ->
                            Box(modifier = Modifier.weight(1f)) {
                                if (ownershipText.isEmpty()) {
                                    Text(
                                        text = "0-100",
                                        style = DiditTypography.body,
                                        color = ThemeManager.surface1,
                                    )
                                }
                                innerTextField()
                            }
                        },
                    )
                    // The percent sign is a separate Text after the field, so it never becomes
                    // part of ownershipText.
                    Text(
                        text = "%",
                        style = DiditTypography.body,
                        color = ThemeManager.surface1,
                    )
                }
                Spacer(Modifier.height(12.dp))
                // Dragging rewrites the text with one decimal place, so 33.33 becomes "33.3" and
                // the box and slider agree after any drag.
                Slider(
                    value = ownership,
                    onValueChange = {
                        ownership = it
                        ownershipText = "%.1f".format(it)
                        errors = errors - "ownership"
                    },
                    valueRange = 0f..100f,
                    modifier = Modifier.fillMaxWidth(),
                    colors = SliderDefaults.colors(
                        thumbColor = ThemeManager.button1,
                        activeTrackColor = ThemeManager.button1,
                        inactiveTrackColor = ThemeManager.surface2,
                    ),
                )
                FieldErrorText(errors["ownership"])
            }

            // Nationality (person only) — country of incorporation for company
            if (!isCompany) {
                // Person variant of the country field; the chosen alpha-2 code lands in the same
                // nationality state that a company uses for its country of incorporation.
                Column {
                    EditorLabel(
                        text = stringResource(me.didit.sdk.R.string.kyb_editor_nationality),
                        required = true,
                    )
                    NationalityPickerButton(
                        country = nationalityCountry,
                        onClick = { showCountryPicker = true },
                    )
                    FieldErrorText(errors["nationality"])
                }
            }

            // Position (person)
            if (!isCompany) {
                // Position is optional free text, saved trimmed, or as null when blank.
                Column {
                    EditorLabel(
                        text = stringResource(me.didit.sdk.R.string.kyb_editor_position),
                    )
                    EditorTextField(
                        value = position,
                        onValueChange = { position = it },
                        placeholder = stringResource(me.didit.sdk.R.string.kyb_editor_position_placeholder),
                    )
                }
            }

            // Email (company — after ownership)
            if (isCompany) {
                Column {
                    EditorLabel(
                        text = stringResource(me.didit.sdk.R.string.kyb_editor_email),
                        required = emailRequired,
                    )
                    EditorTextField(
                        value = email,
                        onValueChange = { email = it; errors = errors - "email" },
                        placeholder = stringResource(me.didit.sdk.R.string.kyb_field_email_placeholder),
                        keyboardType = KeyboardType.Email,
                    )
                    FieldErrorText(errors["email"])
                }
            }

            // Skip-verification toggle (only when allow_skip is true)
            if (allowSkipVerification) {
                // Both the whole row and the switch itself toggle the flag. The row appears only
                // while the current role allows skipping, and hiding it does not reset
                // skipVerification.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { skipVerification = !skipVerification },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Switch(
                        checked = skipVerification,
                        onCheckedChange = { skipVerification = it },
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = androidx.compose.ui.graphics.Color.White,
                            checkedTrackColor = ThemeManager.button1,
                            uncheckedThumbColor = Color.White,
                            uncheckedTrackColor = ThemeManager.surface2,
                        ),
                    )
                    Spacer(Modifier.width(12.dp))
                    Text(
                        text = stringResource(me.didit.sdk.R.string.kyb_editor_skip_verification),
                        style = DiditTypography.body.copy(fontWeight = FontWeight.Medium),
                        color = ThemeManager.pillText,
                    )
                }
            }

            // Info card
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(ThemeManager.radiusPanel))
                    .background(ThemeManager.button1.copy(alpha = 0.1f))
                    .padding(12.dp),
            ) {
                // The explanatory text differs only by entity type.
                Text(
                    text = stringResource(
                        if (isCompany) me.didit.sdk.R.string.kyb_editor_info_company
                        else me.didit.sdk.R.string.kyb_editor_info_person,
                    ),
                    style = DiditTypography.caption,
                    color = ThemeManager.button1,
                    modifier = Modifier.weight(1f),
                )
            }

            // Tail spacing inside the scroll area so the info card isn't
            // flush against the CTA.
            Spacer(Modifier.height(8.dp))
        }

        Spacer(Modifier.height(12.dp))

        // CTA — fixed at the bottom of the column, always visible. The form
        // above uses `weight(1f)` so it consumes the free space and scrolls
        // when it overflows; the CTA stays put.
        PrimaryButton(
            text = stringResource(
                if (isCompany) me.didit.sdk.R.string.kyb_editor_submit_company
                else me.didit.sdk.R.string.kyb_editor_submit_person,
            ),
            onClick = {
                // Dismiss the keyboard before validating.
                focusManager.clearFocus()
                keyboardController?.hide()
                // Validate
                val validationErrors = validateEditorFields(
                    isCompany = isCompany,
                    name = fullName,
                    email = email,
                    role = role,
                    ownershipSlider = ownership,
                    nationality = nationality,
                    showRoleSelector = sectionUsesRoles,
                    emailRequired = emailRequired,
                ).let { if (ownershipRequired && ownershipText.isBlank()) it + ("ownership" to "Ownership is required") else it }
                if (validationErrors.isNotEmpty()) {
                    // The ownership-required check reads ownershipText rather than the slider,
                    // since the slider always holds a number, and its pair replaces any range
                    // message under the same key. Example: adding with ownership required and an
                    // untouched box fails even though the slider reads 0. The new map replaces the
                    // old one wholesale, so messages for fields fixed since the last submit
                    // disappear.
                    errors = validationErrors
                    // Stops here with nothing passed to onSave. Otherwise the payload below rounds
                    // ownership with ties going to the even neighbour (32.5 gives 32, 33.5 gives
                    // 34), trims text and sends blanks as null, and sends skipVerification only as
                    // true or null.
                    return@PrimaryButton
                }
                val sanitizedOwnership = round(ownership).toInt()
                val payload = KybKeyPersonInput(
                    entityType = entityType,
                    fullName = if (!isCompany) fullName.trim().ifBlank { null } else null,
                    companyName = if (isCompany) fullName.trim().ifBlank { null } else null,
                    role = role.ifBlank { null },
                    position = position.trim().ifBlank { null },
                    email = email.trim().ifBlank { null },
                    nationality = nationality.trim().ifBlank { null },
                    ownershipPercent = sanitizedOwnership.toDouble(),
                    registrationNumber = registrationNumber.trim().ifBlank { null },
                    skipVerification = if (skipVerification && allowSkipVerification) true else null,
                )
                onSave(payload)
            },
            modifier = Modifier.fillMaxWidth(),
        )
    }

    // Country picker modal
    if (showCountryPicker) {
        // Shown over the editor while showCountryPicker is true. A pick stores the alpha-2 code,
        // clears the nationality error and closes the modal; dismissing leaves nationality
        // unchanged. The current country is passed as both the selected and the preselected
        // country.
        CountrySelectionModal(
            countries = countries,
            selectedCountry = nationalityCountry,
            preselectedCountry = nationalityCountry,
            onCountrySelected = {
                nationality = it.alpha2Code
                errors = errors - "nationality"
                showCountryPicker = false
            },
            onDismiss = { showCountryPicker = false },
        )
    }
}

/**
 * Full-width picker row showing the flag and name of the given country, or a fixed prompt when it
 * is null, with a trailing arrow; the inner weighted Row pushes the arrow to the end and the name
 * is cut to one line.
 */
@Composable
internal fun NationalityPickerButton(
    country: Country?,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(ThemeManager.radiusButton))
            .background(ThemeManager.surface2)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            country?.let {
                // The flag is looked up by the lower-cased alpha-2 code.
                RemoteFlagView(it.alpha2Code.lowercase(), 20.dp)
            }
            Text(
                text = country?.name ?: "Select country",
                color = ThemeManager.pillText,
                maxLines = 1,
                style = DiditTypography.body.copy(fontWeight = FontWeight.Medium),
            )
        }
        Icon(
            imageVector = Icons.Filled.KeyboardArrowDown,
            contentDescription = null,
            modifier = Modifier.padding(start = 12.dp).size(20.dp),
            tint = ThemeManager.pillText,
        )
    }
}

// Entity tab and role chip composables, plus small helpers that write values
// into editor state.

// region Entity tab & role chip

@Composable
private fun EntityTab(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Pill-shaped tab that fills the weighted share the caller gives it; selection only changes
    // the colours, and the click is handed straight to the caller's lambda.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(if (selected) ThemeManager.background else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = label,
            style = DiditTypography.body.copy(fontWeight = FontWeight.Medium),
            color = if (selected) ThemeManager.button1 else ThemeManager.pillText.copy(alpha = 0.6f)
        )
    }
}

@Composable
private fun RoleChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // The chip sizes to its label, and a selected chip takes the button colours; in the editor,
    // tapping writes the role and clears the role error.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(if (selected) ThemeManager.button1 else ThemeManager.surface2)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp)
    ) {
        Text(
            label,
            style = DiditTypography.caption.copy(fontWeight = FontWeight.Medium),
            color = if (selected) ThemeManager.buttonText1 else ThemeManager.pillText
        )
    }
}
// endregion Entity tab & role chip

// region Shared helpers
internal fun setText10(state: MutableState<String>, value: String) {
    // Assigns through the MutableState, so composables reading that state are recomposed with the
    // new text.
    state.value = value
}

private fun setText12(state: MutableState<String>, value: String) {
    // Same write as setText10, but private to this file.
    state.value = value
}

private fun setText14(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setText16(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setText18(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setText4(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setText6(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setText8(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setMapValue(state: MutableState<Map<String, String>>, value: Map<String, String>) {
    // Replaces the whole error map in one write rather than editing entries.
    state.value = value
}

private fun setFloatValue(state: MutableFloatState, value: Float) {
    // Float counterpart that writes floatValue, so MutableFloatState is updated without boxing.
    state.floatValue = value
}
// endregion Shared helpers
