/*
 * A questionnaire phone input that pairs a country-code trigger with a number field, plus a
 * searchable country popup under both. QuestionnairePhoneInput owns only UI state: whether the
 * popup is open and the measured size of the input row. The PhoneNumberData itself belongs to the
 * caller. Each edit or country pick reports a copied value through onPhoneChange, so the caller
 * must pass that value back in for the change to appear. The dropdown builds its list from the ISO
 * country codes that have a known calling code, and filters it as the user types.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import androidx.compose.animation.core.animateFloatAsState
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import java.util.Locale

import me.didit.sdk.R
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.models.session.PhoneNumberData
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Number edits change only the number field of the copy, and country picks change only the country
 * and calling codes, so neither kind of change overwrites the other.
 */
@Composable
fun QuestionnairePhoneInput(
    question: QuestionnaireQuestion,
    phone: PhoneNumberData,
    onPhoneChange: (PhoneNumberData) -> Unit
) {
    var showDropdown by remember { mutableStateOf(false) }
    // The row size is measured in pixels on every layout. It gives the popup both its vertical
    // offset and its width.
    var rowSize by remember { mutableStateOf(IntSize.Zero) }
    val density = LocalDensity.current
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        Row(
            Modifier
                .fillMaxWidth()
                .onGloballyPositioned { rowSize = it.size },
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            PhoneCountryTrigger(
                phone = phone,
                isOpen = showDropdown,
                onClick = { showDropdown = !showDropdown }
            )
            // A null or empty question placeholder falls back to the string resource.
            PhoneNumberField(
                value = phone.number,
                onValueChange = { onPhoneChange(phone.copy(number = it)) },
                placeholder = question.placeholder?.takeIf { it.isNotEmpty() } ?: stringResource(R.string.phone_placeholder),
                modifier = Modifier.weight(1f)
            )
        }
        // The width check keeps the popup closed until the row has been measured at least once.
        // Without it the popup could open at zero width. Both row children are 48dp tall, so at a
        // density of 2.0 the offset is 96 + 16 = 112px.
        if (showDropdown && rowSize.width > 0) {
            // The country list opens just below the input row, with an 8dp gap.
            Popup(
                alignment = Alignment.TopStart,
                offset = IntOffset(0, rowSize.height + with(density) { 8.dp.roundToPx() }),
                onDismissRequest = { showDropdown = false },
                properties = PopupProperties(focusable = true, dismissOnBackPress = true, dismissOnClickOutside = true)
            ) {
                // The measured pixel width is converted back to dp, so the list exactly spans the
                // trigger plus the number field.
                PhoneCountryDropdown(
                    width = with(density) { rowSize.width.toDp() },
                    selectedAlpha2 = phone.countryCode,
                    onSelect = { code ->
                        val calling = CountryUtils.alpha2ToCallingCode(code).orEmpty()
                        onPhoneChange(phone.copy(countryCode = code, callingCode = calling))
                        showDropdown = false
                    }
                )
            }
        }
    }
}

@Composable
private fun PhoneCountryTrigger(
    phone: PhoneNumberData,
    isOpen: Boolean,
    onClick: () -> Unit
) {
    val shape = FieldButtonRadius
    val borderColor = if (isOpen) ThemeManager.surface2 else Color.Transparent
    // The chevron animates between 0 and -180 degrees and flips whenever isOpen changes.
    val chevronAngle by animateFloatAsState(
        targetValue = if (isOpen) -180f else 0f,
        label = "phone_chevron_rotate"
    )
    Row(
        Modifier
            .height(48.dp)
            .clip(shape)
            .background(ThemeManager.surface2)
            .border(1.dp, borderColor, shape)
            .clickable(onClick = onClick)
            .padding(start = 16.dp, top = 8.dp, end = 8.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The "US" flag and "1" calling code are display fallbacks for an unset phone. They
            // are never written back to the PhoneNumberData.
            RemoteFlagView(phone.countryCode.ifEmpty { "US" }, 20.dp)
            Text(
                text = "+${phone.callingCode.ifEmpty { "1" }}",
                style = TriggerLabelStyle,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        Icon(
            Icons.Filled.KeyboardArrowDown,
            contentDescription = null,
            modifier = Modifier
                .size(16.dp)
                .rotate(chevronAngle),
            tint = ThemeManager.pillText
        )
    }
}

@Composable
private fun PhoneNumberField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier
) {
    val shape = FieldButtonRadius
    val textStyle = FieldTextStyle.copy(color = ThemeManager.pillText)
    Box(
        modifier
            .height(48.dp)
            .clip(shape)
            .background(ThemeManager.surface2)
            .border(2.dp, ThemeManager.surface2, shape)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.CenterStart
    ) {
        // No filtering happens here, so whatever text the field produces is forwarded unchanged.
        // The Phone keyboard type only hints at which keyboard to show.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = textStyle,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            singleLine = true,
            cursorBrush = SolidColor(ThemeManager.pillText),
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.TopStart) {
                    // The placeholder is drawn beneath the inner field only while the value is
                    // empty, and it disappears on the first character.
                    if (value.isEmpty()) {
                        Text(text = placeholder, style = textStyle.copy(color = ThemeManager.placeholder))
                    }
                    inner()
                }
            }
        )
    }
}

@Composable
private fun PhoneCountryDropdown(
    width: androidx.compose.ui.unit.Dp,
    selectedAlpha2: String,
    onSelect: (String) -> Unit
) {
    // The Popup leaves composition when closed, so this search text starts empty each time the
    // list opens.
    var searchText by remember { mutableStateOf("") }
    val shape = FieldButtonRadius
    // The list is built once per opening. Countries for which CountryUtils returns no calling code
    // are dropped. If the lookup for "DE" returns "49", the label becomes the country name
    // followed by " (+49)". Sorting by that label orders the list by display name.
    val allCountries = remember {
        Locale.getISOCountries()
            .mapNotNull { alpha2 ->
                val calling = CountryUtils.alpha2ToCallingCode(alpha2) ?: return@mapNotNull null
                val name = CountryUtils.getCountryName(alpha2)
                PhoneCountryOption(alpha2, calling, "$name (+$calling)")
            }
            .sortedBy { it.dropdownLabel }
    }
    // Matching is a case-insensitive substring test on the full label, so typing "49" finds a
    // country by its code as well as by its name. The filtered list is recomputed only when the
    // search text changes.
    val filtered = remember(searchText, allCountries) {
        if (searchText.isEmpty()) allCountries
        else allCountries.filter { it.dropdownLabel.contains(searchText, ignoreCase = true) }
    }
    Box(
        Modifier
            .width(width)
            .heightIn(max = 250.dp)
            .shadow(6.dp, shape)
            .clip(shape)
            .background(ThemeManager.surface2)
            .border(1.dp, ThemeManager.surface2, shape)
            .padding(8.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp, end = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(Modifier.size(36.dp).padding(start = 8.dp), contentAlignment = Alignment.Center) {
                    Icon(
                        Icons.Filled.Search,
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = ThemeManager.surface1
                    )
                }
                // Typing only updates local state. Nothing is reported to the caller until a
                // country row is clicked.
                BasicTextField(
                    value = searchText,
                    onValueChange = { searchText = it },
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 8.dp),
                    textStyle = FieldTextStyle.copy(color = ThemeManager.pillText),
                    singleLine = true,
                    cursorBrush = SolidColor(ThemeManager.button1),
                    decorationBox = { inner ->
                        Box(contentAlignment = Alignment.TopStart) {
                            if (searchText.isEmpty()) {
                                Text(
                                    text = stringResource(R.string.common_search),
                                    style = FieldTextStyle.copy(color = ThemeManager.placeholder)
                                )
                            }
                            inner()
                        }
                    }
                )
            }
            Spacer(Modifier.height(4.dp))
            // weight(1f) gives the list whatever height remains below the search row inside the
            // capped box.
            LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                items(
                    items = filtered,
                    key = { it.code }
                ) { country ->
                    PhoneCountryListItem(
                        option = country,
                        isSelected = selectedAlpha2 == country.code,
                        onClick = { onSelect(country.code) }
                    )
                }
            }
        }
    }
}

/**
 * A selected row gets a 6% tint of the text colour, and other rows stay transparent. The whole row
 * is the click target.
 */
@Composable
internal fun PhoneCountryListItem(
    option: PhoneCountryOption,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(if (isSelected) ThemeManager.pillText.copy(alpha = 0.06f) else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RemoteFlagView(option.code, 20.dp)
        Text(
            text = option.dropdownLabel,
            modifier = Modifier.weight(1f),
            style = FieldTextStyle.copy(color = ThemeManager.pillText),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * This base style is shared by the number field, the search field and the list rows, and each of
 * them applies its own colour through copy.
 */
private val FieldTextStyle = TextStyle(
    fontSize = 14.sp,
    fontWeight = FontWeight.Normal,
    lineHeight = 20.sp
)

/**
 * The shape is rebuilt on each read during composition, so it always uses the current ThemeManager
 * button radius.
 */
private val FieldButtonRadius: RoundedCornerShape
    @Composable get() = RoundedCornerShape(ThemeManager.radiusButton)

/**
 * Like the shape above, this style is rebuilt on each read, so the trigger label picks up the
 * current theme text colour.
 */
private val TriggerLabelStyle: TextStyle
    @Composable get() = TextStyle(
        color = ThemeManager.pillText,
        fontSize = 17.sp,
        fontWeight = FontWeight.Normal,
        lineHeight = 24.sp
    )
