package me.didit.sdk.features.kyb.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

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
    // RoundedCornerShape(50) means 50 percent of the smaller side, so the tab stays a pill at any
    // height. Clip comes before background and clickable so the fill and ripple stay inside that
    // shape. Padding comes after clickable so the padded area is also tappable.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(if (selected) ThemeManager.background else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        // Unselected labels reuse pillText at 60% alpha instead of a separate color.
        Text(
            text = label,
            style = DiditTypography.body.copy(fontWeight = FontWeight.Medium),
            color = if (selected) ThemeManager.button1 else ThemeManager.pillText.copy(alpha = 0.6f)
        )
    }
}

@Composable
private fun RoleChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // Same modifier order as EntityTab, so the whole padded pill reacts to taps.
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
    state.value = value
}

private fun setText12(state: MutableState<String>, value: String) {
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

/**
 * The map is replaced as a whole. Readers see a change only when a new map is assigned.
 */
internal fun setMapValue(state: MutableState<Map<String, String>>, value: Map<String, String>) {
    state.value = value
}

/**
 * Writing floatValue avoids boxing the Float.
 */
private fun setFloatValue(state: MutableFloatState, value: Float) {
    state.floatValue = value
}
// endregion Shared helpers
