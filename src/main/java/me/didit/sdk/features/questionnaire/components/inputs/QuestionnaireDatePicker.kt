/*
 * Renders a questionnaire date field that shows a stored "yyyy-MM-dd" string in the device's long
 * date style, or a placeholder when the string is empty, and opens a platform DatePickerDialog on
 * tap. The dialog starts on the stored date when it parses, otherwise on the current date, and
 * sends the chosen date back through onDateChange in the same "yyyy-MM-dd" form, so the caller
 * holds the value and passes it back in. Before the dialog is shown, applySdkThemeToDialog
 * recolours it from ThemeManager.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.graphics.drawable.ColorDrawable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Date picker field for questionnaire.
 * Displays a styled clickable field that opens DatePickerDialog on tap.
 */
@Composable
internal fun QuestionnaireDatePicker(
    question: QuestionnaireQuestion,
    dateString: String,
    onDateChange: (String) -> Unit
) {
    val context = LocalContext.current

    val hasDate = dateString.isNotEmpty()
    // The stored value is parsed with Locale.US so its ASCII digits read the same on any device
    // locale. A string that fails to parse is shown unchanged instead of breaking the field.
    val displayText = if (hasDate) {
        try {
            val parser = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            val formatter = DateFormat.getDateInstance(DateFormat.LONG)
            parser.parse(dateString)?.let { formatter.format(it) } ?: dateString
        } catch (_: Exception) {
            dateString
        }
    } else null

    // The calendar holds the current date by default, and a parse failure is ignored, so the
    // picker then opens on the current date.
    val calendar = Calendar.getInstance()
    if (hasDate) {
        try {
            SimpleDateFormat("yyyy-MM-dd", Locale.US)
                .parse(dateString)?.let { calendar.time = it }
        } catch (_: Exception) {}
    }

    val input2Shape = RoundedCornerShape(ThemeManager.radiusButton)
    // The colours are turned into ARGB ints because the dialog is a View-based platform widget,
    // not a Compose one.
    val bgColor = ThemeManager.background.toArgb()
    val primaryColor = ThemeManager.button1.toArgb()
    val secondaryColor = ThemeManager.secondary.toArgb()

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(input2Shape)
            .background(ThemeManager.surface2)
            .border(
                width = 2.dp,
                color = ThemeManager.surface2,
                shape = input2Shape
            )
            .clickable {
                // The dialog reports zero-based months, hence month + 1. Zero padding keeps the
                // output in the same pattern the parser reads: year 987, month 0, day 9 becomes
                // "0987-01-09".
                val dialog = DatePickerDialog(
                    context,
                    { _, year, month, dayOfMonth ->
                        onDateChange(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, dayOfMonth))
                    },
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH)
                )
                // Theming must come before show() so the window background is set and the show
                // listener is registered before the dialog first appears.
                applySdkThemeToDialog(dialog, bgColor, primaryColor, secondaryColor)
                dialog.show()
            }
            .padding(
                horizontal = DiditDimensions.spacingMD,
                vertical = DiditDimensions.spacingLG
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // When there is no date, a non-empty question placeholder is used, then the SDK's default
        // placeholder string. An empty placeholder counts as absent.
        Text(
            text = displayText ?: question.placeholder?.takeIf { it.isNotEmpty() } ?: stringResource(R.string.questionnaire_placeholder_date),
            style = DiditTypography.body,
            color = if (hasDate) ThemeManager.pillText else ThemeManager.placeholder,
            modifier = Modifier.weight(1f)
        )
        Spacer(modifier = Modifier.width(DiditDimensions.spacingSM))
        Icon(
            imageVector = Icons.Filled.DateRange,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = ThemeManager.pillText
        )
    }
}

/**
 * Sets the dialog window background at once, but defers button tinting, which applies positive and
 * negative button colours, until the dialog is shown.
 */
internal fun applySdkThemeToDialog(dialog: AlertDialog, bgColor: Int, primaryColor: Int, secondaryColor: Int) {
    dialog.window?.setBackgroundDrawable(ColorDrawable(bgColor))

    // getButton returns the buttons only after the dialog has been shown, so tinting happens in
    // the show listener. Setting this listener replaces any show listener set before.
    dialog.setOnShowListener {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(primaryColor)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(secondaryColor)
    }
}
