/*
 * Shows a form with one input per lookup request field, checks it when the user submits, and calls
 * back only when every field is valid. The caller owns the field values: each edit goes out
 * through onValueChange and comes back in the values map, so this screen keeps only the validation
 * errors and whether a submit has been tried. Each field becomes a dropdown when it has options, a
 * date picker when its key is date_of_birth, and a text input otherwise. Before the first submit
 * no errors show; after it, every edit re-runs validation on the whole form, so errors appear and
 * clear as the user types.
 */
package me.didit.sdk.features.idmethods.ui

import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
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
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import me.didit.sdk.R
import me.didit.sdk.features.idmethods.FieldValidationError
import me.didit.sdk.features.idmethods.IdLookupFieldCopy
import me.didit.sdk.features.idmethods.IdLookupValidators
import me.didit.sdk.features.questionnaire.components.inputs.applySdkThemeToDialog
import me.didit.sdk.models.session.LookupRequestField
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.SecondaryButton
import me.didit.sdk.ui.components.SectionLabel
import me.didit.sdk.ui.theme.DiditColors
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Used to parse and build stored date values. Uppercased it also serves as the date placeholder,
 * "YYYY-MM-DD", shown when no valid date is set.
 */
private const val LOOKUP_DATE_FORMAT = "yyyy-MM-dd"

/**
 * Renders the lookup form fields and submits via [onContinue]. All copy comes
 * from [IdLookupFieldCopy]; validation comes from [IdLookupValidators].
 */
@Composable
fun IdLookupFormScreen(
    fields: List<LookupRequestField>,
    values: Map<String, String>,
    consent: String?,
    isSubmitting: Boolean,
    currentFeatureIndex: Int,
    totalFeatures: Int,
    onClose: (() -> Unit)?,
    onValueChange: (key: String, value: String) -> Unit,
    onContinue: () -> Unit,
    onAlternativeMethod: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Maps a field key to its current error. It stays empty until the first submit, so a fresh
    // form shows no errors.
    var errors by remember { mutableStateOf<Map<String, FieldValidationError>>(emptyMap()) }
    // Turns true on the first submit and never goes back, which switches edits from silent to live
    // validation.
    var submitted by remember { mutableStateOf(false) }

    val handleSubmit: () -> Unit = {
        if (!isSubmitting) {
            // Errors are stored and submitted is set even when validation fails, so failing fields
            // turn red and later edits re-validate.
            val newErrors = IdLookupValidators.validateLookupForm(fields, values)
            submitted = true
            errors = newErrors
            // onContinue fires only when every field passes; the isSubmitting check above blocks a
            // second submit while one is in flight, even if the button is still tappable.
            if (newErrors.isEmpty()) onContinue()
        }
    }

    val title = stringResource(R.string.id_methods_lookup_title)
    // The description switches to the error copy whenever any field has an error. Because errors
    // only fill after a submit, the first view always shows the normal copy.
    val description =
        if (errors.isEmpty()) {
            stringResource(R.string.id_methods_lookup_description)
        } else {
            stringResource(R.string.id_methods_lookup_error_description)
        }

    IdMethodScreenScaffold(
        currentFeatureIndex = currentFeatureIndex,
        totalFeatures = totalFeatures,
        title = title,
        description = description,
        onClose = onClose,
        modifier = modifier,
        footer = {
            if (consent != null) {
                // The consent text is inserted into the formatted resource string; the note is
                // left out when consent is null.
                IdMethodsInfoNote(text = stringResource(R.string.id_methods_lookup_consent, consent))
            }
            PrimaryButton(
                text = stringResource(R.string.common_continue),
                onClick = handleSubmit,
                modifier = Modifier.fillMaxWidth(),
                enabled = !isSubmitting,
                loading = isSubmitting,
            )
            if (onAlternativeMethod != null) {
                // Shown only when the caller passes a callback. It is disabled while a submit is
                // in flight, like the primary button.
                SecondaryButton(
                    text = stringResource(R.string.id_methods_use_another_method),
                    onClick = onAlternativeMethod,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isSubmitting,
                )
            }
        },
        body = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingLG),
            ) {
                // Fields render in list order. A key missing from values shows as an empty input.
                fields.forEach { field ->
                    LookupField(
                        field = field,
                        value = values[field.key].orEmpty(),
                        hint = IdLookupFieldCopy.hint(context, field),
                        error = errors[field.key],
                        onValueChange = { newValue ->
                            onValueChange(field.key, newValue)
                            // Re-validate the whole form once the user has tried to submit
                            if (submitted) {
                                // The captured values map does not hold the new text yet, because
                                // the caller's update only arrives on the next recomposition. The
                                // edit is therefore merged in by hand: with values {"a" to "1"},
                                // typing "12" validates against {"a" to "12"}.
                                errors = IdLookupValidators.validateLookupForm(
                                    fields,
                                    values + (field.key to newValue),
                                )
                            }
                        },
                    )
                }
            }
        },
    )
}

/**
 * Lays out one field as a label, the matching input, an optional hint caption and an optional
 * error line.
 */
@Composable
private fun LookupField(
    field: LookupRequestField,
    value: String,
    hint: String?,
    error: FieldValidationError?,
    onValueChange: (String) -> Unit,
) {
    val context = LocalContext.current
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
    ) {
        SectionLabel(text = IdLookupFieldCopy.label(context, field))
        // Branch order matters: options win over the date key, so a date_of_birth field that has
        // options becomes a dropdown.
        when {
            field.options.isNotEmpty() -> LookupChoiceField(field.options, value, onValueChange)
            field.key == "date_of_birth" -> LookupDateField(value, error != null, onValueChange)
            else -> LookupTextField(
                value = value,
                placeholder = hint,
                isNumeric = field.format?.digitsOnly == true,
                hasError = error != null,
                onValueChange = onValueChange,
            )
        }
        // Only choice fields show the hint as a caption, because the dropdown has no placeholder.
        // Text fields use the hint as their placeholder, and the date field ignores it.
        if (field.options.isNotEmpty() && hint != null) {
            Text(text = hint, color = ThemeManager.surface1, style = DiditTypography.smallCaption)
        }
        // The error text is resolved from the error value, and the same value drives the red
        // border on the input.
        if (error != null) {
            Text(
                text = IdLookupFieldCopy.errorMessage(context, error),
                color = DiditColors.error,
                style = DiditTypography.smallCaption,
            )
        }
    }
}

/**
 * Single-line text input that keeps its own cursor and selection while the caller owns the text
 * itself.
 */
@Composable
private fun LookupTextField(
    value: String,
    placeholder: String?,
    isNumeric: Boolean,
    hasError: Boolean,
    onValueChange: (String) -> Unit,
) {
    val shape = RoundedCornerShape(ThemeManager.radiusButton)
    val textColor = ThemeManager.pillText
    // Keep the selection locally and only replace the text when `value`
    // changes from outside.
    val fieldValue = remember { mutableStateOf(TextFieldValue(value)) }
    // This runs only when the caller's value differs from the local text, for example after an
    // outside reset or a change the caller makes to what was typed. The text is replaced and the
    // current selection is kept. When the caller echoes back exactly what was typed, nothing is
    // replaced, so the cursor stays put.
    if (fieldValue.value.text != value) {
        fieldValue.value = TextFieldValue(value, fieldValue.value.selection)
    }
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(ThemeManager.surface2, shape)
                .then(
                    if (hasError) {
                        // A one-dp red border marks a field with an error; otherwise the modifier
                        // is a no-op.
                        Modifier.border(1.dp, DiditColors.error, shape)
                    } else {
                        Modifier
                    },
                )
                .padding(horizontal = DiditDimensions.spacingLG, vertical = DiditDimensions.spacingMD),
        contentAlignment = Alignment.TopStart,
    ) {
        // BasicTextField has no placeholder, so the placeholder Text is drawn under it in the same
        // Box, and only while the value is empty.
        if (value.isEmpty() && placeholder != null) {
            Text(text = placeholder, color = ThemeManager.placeholder, style = DiditTypography.body)
        }
        // The full TextFieldValue is stored locally so the cursor moves, and only the plain text
        // goes to the caller.
        BasicTextField(
            value = fieldValue.value,
            onValueChange = {
                fieldValue.value = it
                onValueChange(it.text)
            },
            singleLine = true,
            textStyle = DiditTypography.body.copy(color = textColor),
            keyboardOptions =
                KeyboardOptions(
                    keyboardType = if (isNumeric) KeyboardType.Number else KeyboardType.Text,
                ),
            cursorBrush = SolidColor(textColor),
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * Date input that stores dates as yyyy-MM-dd text but shows them in the device's long date style,
 * and opens a themed DatePickerDialog on tap.
 */
@Composable
private fun LookupDateField(
    value: String, // yyyy-MM-dd, or empty
    hasError: Boolean,
    onValueChange: (String) -> Unit,
) {
    val context = LocalContext.current
    val shape = RoundedCornerShape(ThemeManager.radiusButton)
    val isoFormat =
        remember {
            // Non-lenient parsing rejects impossible dates such as 2023-02-30, so they count as no
            // date. Remembering the formatter keeps it from being rebuilt on every recomposition.
            SimpleDateFormat(LOOKUP_DATE_FORMAT, Locale.US).apply { isLenient = false }
        }
    // An empty value or one that fails to parse gives null. The value is re-parsed only when it
    // changes.
    val date = remember(value) { runCatching { isoFormat.parse(value) }.getOrNull() }
    // Uses the default locale's LONG style. For example, 2000-01-15 might show as "January 15,
    // 2000" under US English.
    val displayText = date?.let { SimpleDateFormat.getDateInstance(DateFormat.LONG).format(it) }

    // Theme colors are read during composition and turned into ARGB ints, because the framework
    // dialog styled in the click handler takes plain color ints.
    val backgroundColor = ThemeManager.background.toArgb()
    val primaryColor = ThemeManager.button1.toArgb()
    val secondaryColor = ThemeManager.secondary.toArgb()

    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(ThemeManager.surface2, shape)
                .then(
                    if (hasError) {
                        Modifier.border(1.dp, DiditColors.error, shape)
                    } else {
                        Modifier
                    },
                )
                .clickable {
                    // The picker opens on the stored date when it parses, and on today otherwise.
                    val calendar =
                        java.util.Calendar.getInstance().apply {
                            if (date != null) time = date
                        }
                    val dialog =
                        DatePickerDialog(
                            context,
                            { _, year, month, dayOfMonth ->
                                onValueChange(
                                    String.format(
                                        Locale.US,
                                        "%04d-%02d-%02d",
                                        year,
                                        month + 1,
                                        dayOfMonth,
                                    ),
                                )
                            },
                            calendar.get(java.util.Calendar.YEAR),
                            calendar.get(java.util.Calendar.MONTH),
                            calendar.get(java.util.Calendar.DAY_OF_MONTH),
                        )
                    // The theme is applied before show() so the dialog first appears already
                    // styled.
                    applySdkThemeToDialog(dialog, backgroundColor, primaryColor, secondaryColor)
                    dialog.show()
                }
                .padding(horizontal = DiditDimensions.spacingLG, vertical = DiditDimensions.spacingMD),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Falls back to the uppercased pattern in placeholder color when there is no valid date.
        // The weight pushes the calendar icon to the end of the row.
        Text(
            text = displayText ?: LOOKUP_DATE_FORMAT.uppercase(Locale.US),
            color = if (displayText != null) ThemeManager.pillText else ThemeManager.placeholder,
            style = DiditTypography.body,
            modifier = Modifier.weight(1f),
        )
        Spacer(Modifier.width(DiditDimensions.spacingSM))
        Icon(
            imageVector = Icons.Filled.DateRange,
            contentDescription = null,
            modifier = Modifier.size(DiditDimensions.iconMedium),
            tint = ThemeManager.pillText,
        )
    }
}

/**
 * Dropdown picker whose row shows the current value as-is, or "-" when it is empty. The value is
 * not checked against the options.
 */
@Composable
private fun LookupChoiceField(
    options: List<String>,
    value: String,
    onValueChange: (String) -> Unit,
) {
    val shape = RoundedCornerShape(ThemeManager.radiusButton)
    // Local open/closed state. Tapping the row opens the menu; a dismiss or a choice closes it.
    var expanded by remember { mutableStateOf(false) }
    // The Box gives the DropdownMenu an anchor, so the menu opens at the row.
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(shape)
                    .background(ThemeManager.surface2, shape)
                    .clickable { expanded = true }
                    .padding(horizontal = DiditDimensions.spacingLG, vertical = DiditDimensions.spacingMD),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = value.ifEmpty { "-" },
                color = if (value.isEmpty()) ThemeManager.placeholder else ThemeManager.pillText,
                style = DiditTypography.body,
                modifier = Modifier.weight(1f),
            )
            Icon(
                imageVector = Icons.Filled.KeyboardArrowDown,
                contentDescription = null,
                modifier = Modifier.size(DiditDimensions.iconMedium),
                tint = ThemeManager.pillText,
            )
        }
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
        ) {
            // Each option is both shown and stored as the same string. Picking one closes the menu
            // and then reports the option to the caller.
            options.forEach { option ->
                DropdownMenuItem(
                    text = { Text(option, style = DiditTypography.body) },
                    onClick = {
                        expanded = false
                        onValueChange(option)
                    },
                )
            }
        }
    }
}
