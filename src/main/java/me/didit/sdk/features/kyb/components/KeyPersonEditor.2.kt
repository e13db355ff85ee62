package me.didit.sdk.features.kyb.components

import androidx.compose.foundation.background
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
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlin.math.rint
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.features.document.components.CountrySelectionModal
import me.didit.sdk.models.Country
import me.didit.sdk.models.kyb.KybKeyPersonInput
import me.didit.sdk.models.kyb.partyRequiresEmail
import me.didit.sdk.models.kyb.KybRoleSettingRaw
import me.didit.sdk.ui.components.DiditFlowRow
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager
import java.util.Locale

/**
 * Chip order on screen follows this list. Each key is sent as-is as the role and mapped to its
 * label through roleLabel.
 */
private val REPRESENTATIVE_ROLES = listOf(
    "director",
    "non_executive_director",
    "chairman",
    "secretary",
    "authorized_signatory",
    "representative",
    "founder",
    "legal_advisor",
    "other",
)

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
    // Edit mode only changes the title. Save builds a new payload either way.
    val isEdit = initial != null
    // Only the shareholder section offers the person/company toggle.
    val isShareholder = section == PartySection.SHAREHOLDER
    val sectionUsesRoles = section == PartySection.REPRESENTATIVE

    // Default role per section, used when the input has no role
    val defaultRole = when (section) {
        PartySection.UBO -> "ubo"
        PartySection.SHAREHOLDER -> "shareholder"
        PartySection.REPRESENTATIVE -> "director"
    }

    // The toggle only exists in the shareholder section. Elsewhere the entity type stays at its
    // prefill, or "person" when none is given.
    var entityType by remember { mutableStateOf(initial?.entityType ?: "person") }
    // One field holds either the person's full name or the company name. The person/company toggle
    // keeps the typed text, and save routes it to fullName or companyName by entity type.
    var fullName by remember { mutableStateOf(initial?.fullName ?: initial?.companyName ?: "") }
    var email by remember { mutableStateOf(initial?.email ?: "") }
    // A prefilled role wins over the section default, even if it is not one of the chip keys. In
    // that case no chip shows as selected, but the role is kept.
    var role by remember { mutableStateOf(initial?.role ?: defaultRole) }
    var position by remember { mutableStateOf(initial?.position ?: "") }
    // Falls back to the device's country when no nationality is given
    var nationality by remember {
        // A blank prefill falls back to the device region. When the locale has no country, this is
        // blank and no country is shown until one is picked.
        val initialNationality = initial?.nationality ?: ""
        mutableStateOf(
            if (initialNationality.isNotBlank()) initialNationality
            else Locale.getDefault().country.uppercase(Locale.ROOT),
        )
    }
    var registrationNumber by remember { mutableStateOf(initial?.registrationNumber ?: "") }
    var showCountryPicker by remember { mutableStateOf(false) }
    // Errors are keyed "name", "email", "role", "nationality" and "ownership". Each field removes
    // only its own key when edited, so its message clears while the others stay until the next
    // submit.
    var errors by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // The list is built once per composition. ISO codes with no alpha-3 mapping or no Country are
    // dropped, and the rest are sorted by display name.
    val countries = remember {
        Locale.getISOCountries()
            .mapNotNull { code -> CountryUtils.alpha2ToAlpha3(code)?.let { Country.from(it) } }
            .sortedBy { it.name }
    }
    // Nationality is stored as an alpha-2 code. When the alpha-2 lookup fails, Country.from is
    // tried, the same factory the list builds from alpha-3 codes, so a prefill in that form still
    // resolves. A blank value shows no country.
    val nationalityCountry = remember(nationality) {
        if (nationality.isBlank()) null
        else Country.fromAlpha2(nationality) ?: Country.from(nationality)
    }
    var ownership by remember {
        // The slider value is clamped to 0..100 so an out-of-range prefill can't break the Slider
        // range. The prefill text is not clamped.
        mutableFloatStateOf((initial?.ownershipPercent ?: 0.0).toFloat().coerceIn(0f, 100f))
    }
    var ownershipText by remember {
        // The prefill shows the Double as written, so 25.0 appears as "25.0". A null prefill
        // leaves the field empty, which shows the "0-100" hint.
        mutableStateOf(initial?.ownershipPercent?.let { "$it" } ?: "")
    }
    var skipVerification by remember { mutableStateOf(initial?.skipVerification ?: false) }

    // Only the exact string "company" switches the form to company fields.
    val isCompany = entityType == "company"
    // Companies never see role chips. Their role stays at the prefill or the section default.
    val showRoleSelector = !isCompany && sectionUsesRoles
    // Recomputed when the role changes. It is true only in the representative section, when
    // roleSettings has an entry for the current role with allowSkip set. An unmatched role gives
    // false.
    val allowSkipVerification = remember(section, role, roleSettings) {
        if (section == PartySection.REPRESENTATIVE && roleSettings != null) {
            roleSettings.firstOrNull { it.role == role }?.allowSkip ?: false
        } else {
            false
        }
    }
    // Read on every recomposition, so the email's required marker follows both the selected role
    // and the skip toggle.
    val emailRequired = partyRequiresEmail(role, skipVerification, roleSettings)

    // Tapping anywhere outside a field clears focus and hides the keyboard.
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current

    Column(
        modifier = modifier
            .fillMaxWidth()
            .pointerInput(Unit) {
                // The key is Unit, so the tap detector is installed once and kept across
                // recompositions. A tap that lands on a field is consumed by the field itself.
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
            // Close is a 32dp circular hit target on the trailing edge. It calls onDismiss without
            // saving.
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
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(50))
                    .background(ThemeManager.surface2)
                    .padding(4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                EntityTab(
                    text = stringResource(me.didit.sdk.R.string.kyb_editor_entity_person),
                    selected = !isCompany,
                    onClick = { entityType = "person" },
                    modifier = Modifier.weight(1f),
                )
                EntityTab(
                    text = stringResource(me.didit.sdk.R.string.kyb_editor_entity_company),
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
                        REPRESENTATIVE_ROLES.forEach { key ->
                            RoleChip(
                                text = stringResource(roleLabel(key)),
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
                // Country of incorporation and nationality share one state and one picker. Only
                // one of them is rendered, chosen by entity type.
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
                    // ownership changes only when the text parses as a float, clamped to 0..100.
                    // Typing "150" keeps the text as typed but moves the slider to 100. Clearing
                    // the field or typing "abc" leaves ownership at its last parsed value.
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
                                // The hint is drawn under the inner field and shows only while the
                                // text is empty.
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
                    Text(
                        text = "%",
                        style = DiditTypography.body,
                        color = ThemeManager.surface1,
                    )
                }
                Spacer(Modifier.height(12.dp))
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
                    fullName = fullName,
                    email = email,
                    role = role,
                    ownership = ownership,
                    nationality = nationality,
                    showRoleSelector = sectionUsesRoles,
                    emailRequired = emailRequired,
                )
                if (validationErrors.isNotEmpty()) {
                    // A failed submit replaces every message at once. The early return skips
                    // onSave, so the editor stays open with the user's input intact.
                    errors = validationErrors
                    return@PrimaryButton
                }
                val sanitizedOwnership = rint(ownership).toInt()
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
                    skipVerification = if (skipVerification) true else null,
                )
                onSave(payload)
            },
            modifier = Modifier.fillMaxWidth(),
        )
    }

    // Country picker modal
    if (showCountryPicker) {
        // Picking a country stores its alpha-2 code, clears the nationality error and closes the
        // modal. The same country is passed as both the selected and the current value.
        CountrySelectionModal(
            countries = countries,
            selected = nationalityCountry,
            current = nationalityCountry,
            onSelect = {
                nationality = it.alpha2Code
                errors = errors - "nationality"
                showCountryPicker = false
            },
            onDismiss = { showCountryPicker = false },
        )
    }
}
