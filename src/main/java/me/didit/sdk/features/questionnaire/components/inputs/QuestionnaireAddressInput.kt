/*
 * Edits an AddressData by showing each of its fields and, on every edit, calling onAddressChange
 * with a copy in which only that field is replaced. The caller owns the address state and must
 * pass the new copy back in for the edit to show. Street, extra info, city, state and postal code
 * use the private AddressField helper, which gives them the same look. The country cell hands the
 * question and the current country to QuestionnaireCountrySelect and stores whatever value that
 * select reports.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import me.didit.sdk.R
import me.didit.sdk.models.session.AddressData
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Composite address input:
 * street, extra info, then a 2×2 grid (city/state, postal/country).
 */
@Composable
internal fun QuestionnaireAddressInput(
    question: QuestionnaireQuestion,
    address: AddressData,
    onAddressChange: (AddressData) -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // Each lambda copies the address from the current composition. If the caller does not
        // recompose with the returned copy, the field keeps showing the old text, and a later edit
        // starts from the stale address.
        AddressField(
            value = address.street,
            onValueChange = { onAddressChange(address.copy(street = it)) },
            placeholder = stringResource(R.string.questionnaire_address_street),
        )
        // The same spacingMD gap is used between every row and between the two cells of a row, so
        // the grid spacing is even.
        Spacer(Modifier.height(DiditDimensions.spacingMD))
        AddressField(
            value = address.streetExtraInfo,
            onValueChange = { onAddressChange(address.copy(streetExtraInfo = it)) },
            placeholder = stringResource(R.string.questionnaire_address_street_extra),
        )
        Spacer(Modifier.height(DiditDimensions.spacingMD))

        // City / State — same row
        Row(modifier = Modifier.fillMaxWidth()) {
            // Both cells use weight(1f), so they split the row width left after the spacer
            // equally. With row width W and spacer S, each cell is (W − S) / 2 wide.
            Column(modifier = Modifier.weight(1f)) {
                AddressField(
                    value = address.city,
                    onValueChange = { onAddressChange(address.copy(city = it)) },
                    placeholder = stringResource(R.string.questionnaire_address_city),
                )
            }
            Spacer(Modifier.width(DiditDimensions.spacingMD))
            Column(modifier = Modifier.weight(1f)) {
                AddressField(
                    value = address.state,
                    onValueChange = { onAddressChange(address.copy(state = it)) },
                    placeholder = stringResource(R.string.questionnaire_address_state),
                )
            }
        }
        Spacer(Modifier.height(DiditDimensions.spacingMD))

        // Postal / Country — same row
        Row(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.weight(1f)) {
                // keyboardType is Text here, the same as the default, so the postal code keyboard
                // offers letters as well as digits.
                AddressField(
                    value = address.postalCode,
                    onValueChange = { onAddressChange(address.copy(postalCode = it)) },
                    placeholder = stringResource(R.string.questionnaire_address_postal_code),
                    keyboardType = KeyboardType.Text,
                )
            }
            Spacer(Modifier.width(DiditDimensions.spacingMD))
            // address.country is passed in as selectedCountryCode, and the select's reported value
            // replaces it unchanged.
            Column(modifier = Modifier.weight(1f)) {
                // Reuse the dropdown component; render it inside the column.
                QuestionnaireCountrySelect(
                    question = question,
                    selectedCountryCode = address.country,
                    onCountryChange = { onAddressChange(address.copy(country = it)) },
                )
            }
        }
    }
}

/**
 * Rounded single-line text field used for every basic address sub-field.
 */
@Composable
private fun AddressField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    // The container and both border colours are surface2, so the outline merges into the fill and
    // focusing the field does not change its border. singleLine keeps the text on one line.
    // fillMaxWidth is chained after the caller's modifier, so each field stretches across its
    // weighted cell.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        textStyle = DiditTypography.body.copy(color = ThemeManager.pillText),
        placeholder = {
            Text(text = placeholder, style = DiditTypography.body, color = ThemeManager.placeholder)
        },
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = true,
        shape = RoundedCornerShape(ThemeManager.radiusButton),
        colors = OutlinedTextFieldDefaults.colors(
            cursorColor = ThemeManager.pillText,
            unfocusedContainerColor = ThemeManager.surface2,
            focusedContainerColor = ThemeManager.surface2,
            unfocusedBorderColor = ThemeManager.surface2,
            focusedBorderColor = ThemeManager.surface2,
        ),
        modifier = modifier.fillMaxWidth(),
    )
}
