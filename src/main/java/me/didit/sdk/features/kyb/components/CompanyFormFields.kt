/*
 * Validation helpers and the Compose form for company data on the KYB confirmation and
 * manual-entry screens. validateCompanyData returns errors keyed by the same strings that
 * FIELD_ORDER, the form fields and fieldPositions use. firstErrorField picks the earliest of those
 * keys in display order, and each FormField writes its vertical offset under that key, so the
 * caller can scroll to it. The form holds no company data itself: every edit goes through
 * onFieldChange, which clears that key's error and passes a new CompanyFormState copy up to the
 * caller. Local state covers only the date dialog and a single country modal that serves both the
 * company country and the phone calling code.
 */
package me.didit.sdk.features.kyb.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import me.didit.sdk.R
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.features.document.components.CountrySelectionModal
import me.didit.sdk.features.kyb.splitSearchCountryCode
import me.didit.sdk.models.Country
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/** Form keys in display order; the first key with an error is the one scrolled to. */
private val FIELD_ORDER = listOf(
    "companyName", "alternativeNames", "registrationNumber", "taxNumber", "countryCode", "region",
    "companyType", "incorporationDate", "legalEntityIdentifier", "locationOfRegistration", "legalAddress",
    "natureOfBusiness", "registeredCapitalAmount", "registeredCapitalCurrency", "website", "email", "phone",
    "controlScheme",
)

/** The required fields, with the name the required message gives them. */
private val REQUIRED_FIELDS = linkedMapOf(
    "companyName" to "Company name",
    "registrationNumber" to "Registration number",
    "countryCode" to "Country",
)

private val COMPANY_EMAIL_REGEX = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")

/**
 * Errors of the company form keyed by field: each blank required field, and an email that is
 * given but malformed. An empty map means the form can be submitted.
 */
fun validateCompanyData(
    data: CompanyFormState,
    requiredMessage: (String) -> String,
    invalidEmailMessage: String,
): Map<String, String> {
    // Only the required values are looked up. A key missing from this map reads as null, and null
    // counts as blank below.
    val values = mapOf(
        "companyName" to data.companyName,
        "registrationNumber" to data.registrationNumber,
        "countryCode" to data.countryCode,
    )
    // Insertion order is kept: the required fields come in REQUIRED_FIELDS order and the email
    // error comes last.
    val errors = linkedMapOf<String, String>()
    for ((key, name) in REQUIRED_FIELDS) {
        // Whitespace-only input counts as missing. The message is built from the display name, as
        // in requiredMessage("Country").
        if (values[key].isNullOrBlank()) errors[key] = requiredMessage(name)
    }
    val email = data.email.trim()
    // An empty email is allowed. Only a non-empty value that fails the pattern after trimming is
    // reported.
    if (email.isNotEmpty() && !COMPANY_EMAIL_REGEX.matches(email)) errors["email"] = invalidEmailMessage
    return errors
}

/** The first field, in display order, that has an error. */
fun firstErrorField(errors: Map<String, String>): String? = FIELD_ORDER.firstOrNull { it in errors }

/** Clears the field's error and hands on the state [update] builds. */
internal fun onFieldChange(
    onClearError: (String) -> Unit,
    onStateChange: (CompanyFormState) -> Unit,
    key: String,
    update: () -> CompanyFormState,
) {
    // The error is cleared before the new state is handed up, so the edited field stops showing
    // its message on the first keystroke.
    onClearError(key)
    onStateChange(update())
}

internal fun setShowDatePicker(showDatePicker: MutableState<Boolean>, value: Boolean) {
    showDatePicker.value = value
}

/**
 * The company form of the confirmation and manual-entry screens. Each field records its offset in
 * [fieldPositions] so that a failed submit can scroll to the first error.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CompanyFormFields(
    state: CompanyFormState,
    onStateChange: (CompanyFormState) -> Unit,
    errors: Map<String, String>,
    onClearError: (String) -> Unit,
    showCountry: Boolean,
    acceptedCountryCodes: List<String>,
    fieldPositions: MutableMap<String, Int>,
) {
    val showDatePicker = remember { mutableStateOf(false) }
    // Null means the country modal is closed. Otherwise it holds the target, either "countryCode"
    // or "phone".
    val showCountryPicker = remember { mutableStateOf<String?>(null) }
    val dateFormat = remember {
        // Dates are stored as yyyy-MM-dd in UTC, matching the UTC-midnight millis the Material
        // date picker uses. In a local zone west of UTC, 2020-01-01T00:00Z would otherwise format
        // as 2019-12-31.
        SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    }
    // Every ISO region that Country.fromAlpha2 recognises, sorted by name and built once. The
    // phone picker always uses this full list.
    val allCountries = remember { Locale.getISOCountries().mapNotNull { Country.fromAlpha2(it) }.sortedBy { it.name } }
    // An empty accepted list offers every country.
    val countries = remember(acceptedCountryCodes) {
        // Accepted codes go through fromAny, so unrecognised entries are dropped and duplicates
        // are collapsed by code.
        if (acceptedCountryCodes.isEmpty()) allCountries
        else acceptedCountryCodes.mapNotNull { Country.fromAny(it) }.distinctBy { it.code }.sortedBy { it.name }
    }
    val companyCountry = remember(state.countryCode) {
        // A stored value such as "US-CA" is first looked up by its alpha-2 part "US", then as a
        // whole through fromAny.
        val alpha2 = splitSearchCountryCode(state.countryCode).first
        Country.fromAlpha2(alpha2) ?: Country.fromAny(state.countryCode)
    }

    // Wraps each plain text field. The error and the recorded offset both use the key, so the key
    // must match those in validateCompanyData and FIELD_ORDER.
    @Composable
    fun text(key: String, label: Int, placeholder: Int, value: String, keyboardType: KeyboardType = KeyboardType.Text, update: (String) -> CompanyFormState) {
        FormField(key, stringResource(label), errors[key], fieldPositions) {
            EditorTextField(
                value = value,
                onValueChange = { onFieldChange(onClearError, onStateChange, key) { update(it) } },
                placeholder = stringResource(placeholder),
                keyboardType = keyboardType,
            )
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
        text("companyName", R.string.kyb_field_company_name, R.string.kyb_field_company_name_placeholder, state.companyName) { state.copy(companyName = it) }
        text("alternativeNames", R.string.kyb_field_alternative_names, R.string.kyb_field_alternative_names_placeholder, state.alternativeNames) { state.copy(alternativeNames = it) }
        text("registrationNumber", R.string.kyb_field_registration_number, R.string.kyb_field_registration_number_placeholder, state.registrationNumber) {
            CompanyFormFieldsSetRegistrationNumber(state, it)()
        }
        text("taxNumber", R.string.kyb_field_tax_number, R.string.kyb_field_tax_number_placeholder, state.taxNumber) { state.copy(taxNumber = it) }
        // When the country is hidden, no offset is recorded under "countryCode".
        if (showCountry) {
            FormField("countryCode", stringResource(R.string.kyb_field_country), errors["countryCode"], fieldPositions) {
                NationalityPickerButton(country = companyCountry, onClick = { showCountryPicker.value = "countryCode" })
            }
        }
        text("region", R.string.kyb_field_region, R.string.kyb_field_region_placeholder, state.region) { state.copy(region = it) }
        text("companyType", R.string.kyb_field_company_type, R.string.kyb_field_company_type_placeholder, state.companyType) { state.copy(companyType = it) }
        // The date is not typed: tapping the row opens the dialog below, which is the only writer
        // of incorporationDate.
        FormField("incorporationDate", stringResource(R.string.kyb_field_incorporation_date), errors["incorporationDate"], fieldPositions) {
            Row(
                modifier = Modifier.fillMaxWidth().clickable { setShowDatePicker(showDatePicker, true) },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A blank date shows the placeholder text in the placeholder colour.
                Text(
                    text = state.incorporationDate.ifBlank { stringResource(R.string.kyb_field_incorporation_date_placeholder) },
                    style = DiditTypography.body,
                    color = if (state.incorporationDate.isBlank()) ThemeManager.placeholder else ThemeManager.pillText,
                    modifier = Modifier.padding(16.dp),
                )
            }
        }
        text("legalEntityIdentifier", R.string.kyb_field_legal_entity_identifier, R.string.kyb_field_legal_entity_identifier_placeholder, state.legalEntityIdentifier) { state.copy(legalEntityIdentifier = it) }
        text("locationOfRegistration", R.string.kyb_field_location_of_registration, R.string.kyb_field_location_of_registration_placeholder, state.locationOfRegistration) { state.copy(locationOfRegistration = it) }
        text("legalAddress", R.string.kyb_field_legal_address, R.string.kyb_field_legal_address_placeholder, state.legalAddress) { state.copy(legalAddress = it) }
        text("natureOfBusiness", R.string.kyb_field_nature_of_business, R.string.kyb_field_nature_of_business_placeholder, state.natureOfBusiness) { state.copy(natureOfBusiness = it) }
        text("registeredCapitalAmount", R.string.kyb_field_capital_amount, R.string.kyb_field_capital_amount_placeholder, state.registeredCapitalAmount, KeyboardType.Decimal) { state.copy(registeredCapitalAmount = it) }
        // The currency is uppercased as it is typed, so "eur" is stored as "EUR".
        text("registeredCapitalCurrency", R.string.kyb_field_capital_currency, R.string.kyb_field_capital_currency_placeholder, state.registeredCapitalCurrency) { state.copy(registeredCapitalCurrency = it.uppercase()) }
        text("website", R.string.kyb_field_website, R.string.kyb_field_website_placeholder, state.website, KeyboardType.Uri) {
            CompanyFormFieldsSetWebsite(state, it)()
        }
        text("email", R.string.kyb_field_email, R.string.kyb_field_email_placeholder, state.email, KeyboardType.Email) { state.copy(email = it) }
        // The calling code and the national number share the "phone" key for both the error and
        // the offset. Tapping the code opens the modal with the phone target.
        FormField("phone", stringResource(R.string.kyb_field_phone), errors["phone"], fieldPositions) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    text = "+${state.phoneCountryCallingCode}",
                    style = DiditTypography.body,
                    color = ThemeManager.pillText,
                    modifier = Modifier.clickable { showCountryPicker.value = "phone" }.padding(16.dp),
                )
                EditorTextField(
                    value = state.phoneNationalNumber,
                    onValueChange = { value -> onFieldChange(onClearError, onStateChange, "phone") { state.copy(phoneNationalNumber = value) } },
                    placeholder = stringResource(R.string.kyb_field_phone_placeholder),
                    keyboardType = KeyboardType.Phone,
                )
            }
        }
        text("controlScheme", R.string.kyb_field_control_scheme, R.string.kyb_field_control_scheme_placeholder, state.controlScheme) { state.copy(controlScheme = it) }
    }

    // The dialog exists only while the flag is true, so its picker state is created fresh each
    // time it opens.
    if (showDatePicker.value) {
        // A stored date preselects that day. A blank or unparseable value gives null, and
        // runCatching absorbs any parse exception.
        val datePickerState = rememberDatePickerState(
            initialSelectedDateMillis = state.incorporationDate.takeIf { it.isNotBlank() }
                ?.let { runCatching { dateFormat.parse(it)?.time }.getOrNull() },
        )
        DatePickerDialog(
            onDismissRequest = CompanyFormFieldsDismissDatePicker(showDatePicker),
            confirmButton = {
                TextButton(onClick = CompanyFormFieldsDatePickerConfirm(datePickerState, dateFormat, state, onClearError, onStateChange, showDatePicker)) {
                    Text(stringResource(R.string.common_ok))
                }
            },
            dismissButton = {
                TextButton(onClick = CompanyFormFieldsDismissDatePicker(showDatePicker)) {
                    Text(stringResource(R.string.common_cancel))
                }
            },
        ) {
            DatePicker(state = datePickerState)
        }
    }

    // One picker serves the company country and the phone's country calling code.
    showCountryPicker.value?.let { target ->
        CountrySelectionModal(
            countries = if (target == "phone") allCountries else countries,
            selectedCountry = if (target == "phone") Country.fromAlpha2(state.phoneCountryAlpha2Code) else companyCountry,
            onCountrySelected = { country ->
                if (target == "phone") {
                    // A country with no known calling code leaves the phone unchanged, though the
                    // modal still closes.
                    val callingCode = CountryUtils.alpha2ToCallingCode(country.alpha2Code)
                    if (callingCode != null) {
                        onFieldChange(onClearError, onStateChange, "phone") {
                            state.copy(phoneCountryAlpha2Code = country.alpha2Code, phoneCountryCallingCode = callingCode)
                        }
                    }
                } else {
                    // Replaces the whole value with the plain alpha-2 code, so choosing the US
                    // over "US-CA" stores "US" without the state.
                    onFieldChange(onClearError, onStateChange, "countryCode") { state.copy(countryCode = country.alpha2Code) }
                }
                showCountryPicker.value = null
            },
            onDismiss = { showCountryPicker.value = null },
        )
    }
}

/** A labelled field with its error below; records its offset for the scroll to the first error. */
@Composable
private fun FormField(
    key: String,
    label: String,
    error: String?,
    fieldPositions: MutableMap<String, Int>,
    content: @Composable () -> Unit,
) {
    // Records the column's y within its parent and overwrites the value on every placement, so the
    // map follows layout changes.
    Column(
        modifier = Modifier.fillMaxWidth().onGloballyPositioned { fieldPositions[key] = it.positionInParent().y.toInt() },
    ) {
        // The required marker follows REQUIRED_FIELDS membership, so it appears only on company
        // name, registration number and country.
        EditorLabel(text = label, required = key in REQUIRED_FIELDS)
        content()
        FieldErrorText(error)
    }
}
