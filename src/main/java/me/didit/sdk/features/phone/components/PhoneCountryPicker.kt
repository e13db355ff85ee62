/*
 * Shows a bottom sheet that lists the allowed countries with flag, name and calling code, lets the
 * user narrow the list by typed text, and reports the chosen alpha-2 code. PhoneCountryPicker
 * builds a name-sorted list of (alpha2, name, callingCode) triples from the code list, derives a
 * filtered view from the query state, and draws each entry through PhoneCountryRow. A row tap
 * calls onSelect and then onDismiss, so the caller gets the selection before it is asked to close
 * the sheet. clearIcon is a separate close-glyph lambda that this picker does not use.
 */
package me.didit.sdk.features.phone.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.components.SdkBottomSheet
import me.didit.sdk.ui.components.ThemedRadioIndicator
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Phone-number country picker over `allowedCountryCodes`, searchable by country name,
 * ISO alpha-2 or calling code.
 */
@Composable
fun PhoneCountryPicker(
    allowedCountryCodes: List<String>,
    selectedAlpha2: String,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The search text is remembered without keys, so it survives recomposition but starts empty
    // again each time the picker enters composition.
    val query = remember { mutableStateOf("") }
    // Keyed on allowedCountryCodes, so the name and calling-code lookups rerun only when that list
    // changes. A null calling code becomes "", which keeps every triple non-null. Sorting by the
    // second element orders rows alphabetically by display name.
    val countries = remember(allowedCountryCodes) {
        allowedCountryCodes
            .map { alpha2 ->
                Triple(alpha2, CountryUtils.getCountryName(alpha2), CountryUtils.alpha2ToCallingCode(alpha2) ?: "")
            }
            .sortedBy { it.second }
    }
    // Reading query.value here makes each keystroke recompose the picker, and the new text then
    // reaches the filter below.
    val searched = query.value
    val filtered = remember(searched, countries) {
        // An empty query returns the full sorted list as it is.
        if (searched.isEmpty()) countries
        else {
            // Names and alpha-2 codes are lowercased on both sides, so matching ignores case. The
            // calling code is tested both bare and with a leading plus, so "+34" and "34" both
            // match code "34". A query of just "+" also keeps countries whose code is "", because
            // "+" contains "+".
            val q = searched.lowercase()
            countries.filter { (alpha2, name, callingCode) ->
                name.lowercase().contains(q) ||
                    alpha2.lowercase().contains(q) ||
                    callingCode.contains(q) ||
                    "+$callingCode".contains(q)
            }
        }
    }

    // The sheet gets the same onDismiss callback that the close button and row taps use.
    SdkBottomSheet(
        onDismiss = onDismiss,
        containerColor = ThemeManager.background,
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // Grab bar
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp, bottom = 4.dp),
                contentAlignment = Alignment.Center,
            ) {
                // This small pill is decoration only. RoundedCornerShape(50) means 50 percent
                // corners, which gives fully round ends.
                Box(
                    modifier = Modifier
                        .size(width = 36.dp, height = 5.dp)
                        .clip(RoundedCornerShape(50))
                        .background(Color(0xFFCFCFCF)),
                )
            }

            // Header: close · title · spacer
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, end = 20.dp, top = 4.dp, bottom = DiditDimensions.spacingMD),
            ) {
                // The close button calls onDismiss without onSelect, so the current selection
                // stays unchanged.
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .size(32.dp)
                        .clip(RoundedCornerShape(50))
                        .background(ThemeManager.surface2)
                        .clickable { onDismiss() },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Default.Close, contentDescription = "Close", modifier = Modifier.size(16.dp), tint = ThemeManager.pillText)
                }
                Text(
                    text = stringResource(R.string.questionnaire_country_select_title),
                    modifier = Modifier.align(Alignment.Center),
                    style = DiditTypography.headline,
                    color = ThemeManager.primary,
                )
                // This spacer matches the 32dp close button on the opposite side. The title is
                // centred in the Box on its own either way.
                Spacer(modifier = Modifier.align(Alignment.CenterEnd).size(32.dp))
            }

            // Search input
            val searchShape = RoundedCornerShape(ThemeManager.radiusButton)
            // The field shows the text read during composition. onValueChange writes query, which
            // triggers recomposition with the new text.
            BasicTextField(
                value = searched,
                onValueChange = { query.value = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = DiditDimensions.spacingLG)
                    .padding(bottom = DiditDimensions.spacingMD),
                singleLine = true,
                textStyle = TextStyle(color = ThemeManager.pillText).merge(DiditTypography.body),
                cursorBrush = SolidColor(ThemeManager.panel),
                decorationBox = { inner ->
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(searchShape)
                            .border(1.dp, ThemeManager.panel, searchShape)
                            .background(ThemeManager.surface2)
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                    ) {
                        // The placeholder shows only while the query is empty. It is drawn before
                        // inner(), so the field's own text layer sits on top of it.
                        if (query.value.isEmpty()) {
                            Text(
                                stringResource(R.string.questionnaire_country_search),
                                style = DiditTypography.body,
                                color = ThemeManager.placeholder,
                            )
                        }
                        inner()
                    }
                },
            )

            // List container
            Box(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = DiditDimensions.spacingLG)
                    .clip(RoundedCornerShape(ThemeManager.radiusButton))
                    .background(ThemeManager.surface2, RoundedCornerShape(ThemeManager.radiusButton)),
            ) {
                // The surrounding Box uses weight(1f), so the list fills whatever height is left
                // below the search field.
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(DiditDimensions.spacingMD),
                    verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXS),
                ) {
                    // Rows are keyed by alpha-2 code, so Compose keeps row identity as the filter
                    // changes. isSelected is an exact, case-sensitive comparison with
                    // selectedAlpha2.
                    items(filtered, key = { it.first }) { (alpha2, name, callingCode) ->
                        PhoneCountryRow(
                            alpha2 = alpha2,
                            name = name,
                            callingCode = callingCode,
                            isSelected = alpha2 == selectedAlpha2,
                            onClick = {
                                onSelect(alpha2)
                                onDismiss()
                            },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one row with a flag, a label and a radio indicator. A selected row gets a background of
 * pillText at 6 percent alpha; other rows are transparent.
 */
@Composable
private fun PhoneCountryRow(
    alpha2: String,
    name: String,
    callingCode: String,
    isSelected: Boolean,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(ThemeManager.radiusButton)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (isSelected) ThemeManager.pillText.copy(alpha = 0.06f) else Color.Transparent, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = DiditDimensions.spacingMD, vertical = DiditDimensions.spacingSM),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The flag view gets the lowercased code, so "ES" becomes "es".
        RemoteFlagView(countryCode = alpha2.lowercase(), size = 32.dp)
        Spacer(modifier = Modifier.width(DiditDimensions.spacingMD))
        // The calling code is appended only when it is not blank, as in "Spain (+34)"; if the
        // lookup returned null, only the name is shown. weight(1f) lets the label take the spare
        // width, which keeps the radio indicator at the end.
        Text(
            text = if (callingCode.isNotBlank()) "$name (+$callingCode)" else name,
            modifier = Modifier.weight(1f),
            style = DiditTypography.body,
            color = ThemeManager.pillText,
        )
        Spacer(modifier = Modifier.width(DiditDimensions.spacingSM))
        ThemedRadioIndicator(isSelected = isSelected)
    }
}

/**
 * Reusable composable lambda that draws a 17dp close icon with the description "Clear", tinted
 * with the theme's surface1 colour.
 */
internal val clearIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Close,
        contentDescription = "Clear",
        modifier = Modifier.size(17.dp),
        tint = ThemeManager.surface1,
    )
}
