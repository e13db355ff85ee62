/*
 * Shows a questionnaire time answer as a tappable row and, on tap, opens an Android
 * TimePickerDialog started at the current value. The caller owns the value: the picked time goes
 * back through onTimeChange as a zero-padded "HH:mm" string, and the row redraws from the new
 * timeString. An empty string means no answer yet, so the row shows the question's placeholder or
 * a default resource string in placeholder color.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import android.app.TimePickerDialog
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
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager
import java.util.Locale

@Composable
fun QuestionnaireTimePicker(
    question: QuestionnaireQuestion,
    timeString: String,
    onTimeChange: (String) -> Unit
) {
    val context = LocalContext.current
    
    // An empty string becomes null here so the Text fallback chain below can move on to the
    // placeholder.
    val displayText = timeString.ifEmpty { null }
    val hasTime = timeString.isNotEmpty()
    
    // For "09:30" this gives hour 9 and minute 30; for an empty or unparsable string it gives 12
    // and 0, so the dialog always opens at a valid time.
    val currentHour = timeString.split(":").getOrNull(0)?.toIntOrNull() ?: 12
    val currentMinute = timeString.split(":").getOrNull(1)?.toIntOrNull() ?: 0

    // Theme colors are turned into ARGB ints during composition, because the click lambda passes
    // them to the View-based dialog theming call below.
    val bgColor = me.didit.sdk.ui.theme.ThemeManager.background.toArgb()
    val primaryColor = me.didit.sdk.ui.theme.ThemeManager.button1.toArgb()
    val _secondaryColor = me.didit.sdk.ui.theme.ThemeManager.secondary.toArgb()

    val shape = RoundedCornerShape(me.didit.sdk.ui.theme.ThemeManager.radiusButton)

    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(me.didit.sdk.ui.theme.ThemeManager.surface2)
            .border(2.dp, me.didit.sdk.ui.theme.ThemeManager.surface2, shape)
            .clickable {
                // A new dialog is built on each tap; the 24-hour flag matches the 24-hour format
                // sent back, and Locale.US keeps ASCII digits, so hour 7 minute 5 becomes "07:05".
                val timePicker = TimePickerDialog(
                    context,
                    { _, hour, minute ->
                        onTimeChange(String.format(Locale.US, "%02d:%02d", hour, minute))
                    },
                    currentHour,
                    currentMinute,
                    true // is24Hour
                )
                
                // Customize colors for the dialog itself
                applySdkThemeToDialog(
                    timePicker,
                    bgColor,
                    primaryColor,
                    _secondaryColor
                )
                
                // Theming is applied before show so the dialog first appears in SDK colors.
                timePicker.show()
            }
            .padding(horizontal = DiditDimensions.spacingMD, vertical = DiditDimensions.spacingLG)
    ) {
        // A placeholder that is present but empty counts as missing, so the resource string is
        // used instead.
        Text(
            text = displayText ?: question.placeholder?.ifEmpty { null } ?: stringResource(R.string.questionnaire_placeholder_time),
            style = me.didit.sdk.ui.theme.DiditTypography.body,
            color = if (hasTime) me.didit.sdk.ui.theme.ThemeManager.pillText else me.didit.sdk.ui.theme.ThemeManager.placeholder,
            modifier = Modifier.weight(1f)
        )
        
        Spacer(modifier = Modifier.width(DiditDimensions.spacingSM))

        // The clock icon is decorative, so it has no content description.
        Icon(
            painter = painterResource(id = R.drawable.ic_clock),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = me.didit.sdk.ui.theme.ThemeManager.pillText
        )
    }
}
