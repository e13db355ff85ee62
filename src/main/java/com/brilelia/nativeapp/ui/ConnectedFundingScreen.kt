package com.brilelia.nativeapp.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.brilelia.nativeapp.ui.design.hairline
import com.brilelia.nativeapp.ui.design.ink
import com.brilelia.nativeapp.ui.design.muted
import com.brilelia.nativeapp.ui.design.raised

// NativeChoice composable: a labelled outlined button showing the selected option,
// which opens a selection dialog when tapped.
@Composable
fun NativeChoice(
    label: String,
    value: String,
    options: List<Pair<String, String>>,
    optionIcon: (@Composable (String) -> Unit)? = null,
    onChange: (String) -> Unit
) {
    // Held with remember, not rememberSaveable, so an open dialog closes after a configuration
    // change.
    var expanded by remember { mutableStateOf(false) }
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(label, color = muted, style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(bottom = 8.dp))
        // The button is disabled on an empty option list, so the dialog can't open with nothing to
        // pick.
        OutlinedButton(
            onClick = { expanded = true },
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).testTag("choice-$label"),
            enabled = options.isNotEmpty(),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.outlinedButtonColors(containerColor = raised, contentColor = ink),
            border = BorderStroke(1.dp, hairline.copy(alpha = 0.5f)),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 14.dp)
        ) {
            // The icon shows only when value matches an option key, so a stale or empty value
            // shows the placeholder with no icon.
            if (optionIcon != null && options.any { it.first == value }) {
                optionIcon(value)
                Spacer(Modifier.width(12.dp))
            }
            // Options are (key, display text) pairs: the key is matched against value and the text
            // is shown, falling back to "Select $label" when nothing matches.
            Text(
                options.firstOrNull { it.first == value }?.second ?: "Select $label",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyLarge,
                textAlign = TextAlign.Start
            )
            Spacer(Modifier.width(8.dp))
            Icon(Icons.Outlined.ExpandMore, null, tint = muted)
        }
    }
    if (expanded) {
        // Dismissing the dialog resets expanded; the chosen key goes straight to onChange.
        NativeSelectionDialog("Select $label", value, options, { expanded = false }, optionIcon = optionIcon, onSelect = onChange)
    }
}
