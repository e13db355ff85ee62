/*
 * Renders a single-select dropdown for a questionnaire question as a controlled component: the
 * caller owns the selected value and the extra text, and this code only reports changes through
 * the two callbacks. Whether the list is open lives in local remembered state. Tapping the header
 * toggles it, and picking an option closes it. The header shows the matched choice's label, or
 * else the question placeholder, or else a string resource. When the matched choice is flagged as
 * needing text input, a text field appears below the list and writes through
 * onAdditionalTextChange.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Dropdown input for a questionnaire question. Shows a collapsible list of options.
 * If the currently selected choice requires text input, reveals a text field.
 */
@Composable
internal fun QuestionnaireDropdown(
    question: QuestionnaireQuestion,
    selectedValue: String,
    additionalText: String,
    onValueChange: (String) -> Unit,
    onAdditionalTextChange: (String) -> Unit
) {
    // The open/closed flag is kept by remember, so it survives recomposition but resets when the
    // composable leaves the tree; the parent never sees it.
    var showOptions by remember { mutableStateOf(false) }
    // Turns the chevron between 0 and 180 degrees over 200 ms, the same duration as the list's
    // expand and shrink, so the arrow points up while the options are shown.
    val chevronRotation by animateFloatAsState(
        targetValue = if (showOptions) 180f else 0f,
        animationSpec = tween(200),
        label = "chevron"
    )

    // choices may be null; every use below goes through a safe call, so a question without choices
    // renders a header and an empty list instead of failing.
    val choices = question.choices
    // Selection is matched by value, not label; if selectedValue matches no choice (for example an
    // empty string before any pick), selectedChoice is null and the header falls back to
    // placeholder text. With duplicate values the first match labels the header, while every
    // matching row shows a check.
    val selectedChoice = choices?.firstOrNull { it.value == selectedValue }
    val selectedLabel = selectedChoice?.label

    // Header, options list and optional text field stack vertically, so the open list pushes the
    // text field down rather than overlaying it.
    Column(modifier = Modifier.fillMaxWidth()) {
        // Header
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clip(
                    RoundedCornerShape(
                        topStart = ThemeManager.radiusButton,
                        topEnd = ThemeManager.radiusButton,
                        bottomStart = if (showOptions) 0.dp else ThemeManager.radiusButton,
                        bottomEnd = if (showOptions) 0.dp else ThemeManager.radiusButton
                    )
                )
                .clickable { showOptions = !showOptions },
            shape = RoundedCornerShape(
                topStart = ThemeManager.radiusButton,
                topEnd = ThemeManager.radiusButton,
                bottomStart = if (showOptions) 0.dp else ThemeManager.radiusButton,
                bottomEnd = if (showOptions) 0.dp else ThemeManager.radiusButton
            ),
            color = ThemeManager.surface2
        ) {
            // While open, the Surface above squares its bottom corners so the header meets the
            // list, whose own shape rounds only the bottom edge.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = DiditDimensions.spacingMD, vertical = DiditDimensions.spacingLG),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Falls back in order: the selected label, then the question placeholder, then the
                // localized default; takeIf treats an empty placeholder as absent.
                Text(
                    text = selectedLabel ?: question.placeholder?.takeIf { it.isNotEmpty() } ?: stringResource(R.string.questionnaire_placeholder_dropdown),
                    style = DiditTypography.body,
                    color = ThemeManager.pillText,
                    modifier = Modifier.weight(1f)
                )
                // The arrow has no content description, so only the label text is exposed for this
                // header.
                Icon(
                    imageVector = Icons.Filled.KeyboardArrowDown,
                    contentDescription = null,
                    modifier = Modifier
                        .size(20.dp)
                        .rotate(chevronRotation),
                    tint = ThemeManager.pillText
                )
            }
        }

        // Options list
        AnimatedVisibility(
            visible = showOptions,
            enter = expandVertically(animationSpec = tween(200)),
            exit = shrinkVertically(animationSpec = tween(200))
        ) {
            // The shadow and the clip use the same bottom-only rounded shape. The clip comes
            // before the background so the fill follows the corners. heightIn comes before
            // verticalScroll so the scroll area has a bounded height: past 200 dp of options the
            // list scrolls instead of growing.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .shadow(
                        elevation = 4.dp,
                        shape = RoundedCornerShape(
                            bottomStart = ThemeManager.radiusButton,
                            bottomEnd = ThemeManager.radiusButton
                        )
                    )
                    .clip(
                        RoundedCornerShape(
                            bottomStart = ThemeManager.radiusButton,
                            bottomEnd = ThemeManager.radiusButton
                        )
                    )
                    .background(ThemeManager.surface2)
                    .heightIn(max = 200.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                Column {
                    // Rows follow the order of choices and are not keyed, so rows are identified
                    // by their position.
                    choices?.forEachIndexed { index, choice ->
                        val isSelected = choice.value == selectedValue
                        // A selected row gets a 6% alpha tint of the text color; the background
                        // comes before clickable and the padding after it, so both the tint and
                        // the tap target cover the whole padded row.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(
                                    if (isSelected) ThemeManager.pillText.copy(alpha = 0.06f)
                                    else Color.Transparent
                                )
                                .clickable {
                                    // Reports the choice value to the caller; the header and the
                                    // check mark change only once the caller passes the new value
                                    // back as selectedValue.
                                    onValueChange(choice.value)
                                    // Closes the list after each pick, including a tap on the row
                                    // that is already selected.
                                    showOptions = false
                                }
                                .padding(
                                    horizontal = DiditDimensions.spacingLG,
                                    vertical = DiditDimensions.spacingMD
                                ),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = choice.label,
                                style = DiditTypography.body,
                                color = ThemeManager.pillText,
                                modifier = Modifier.weight(1f)
                            )
                            // The check icon appears only on rows whose value equals
                            // selectedValue, matching the tint applied above.
                            if (isSelected) {
                                Icon(
                                    imageVector = Icons.Filled.Check,
                                    contentDescription = null,
                                    modifier = Modifier.size(18.dp),
                                    tint = ThemeManager.pillText
                                )
                            }
                        }
                        // Draws dividers only between rows: with 3 choices, indices 0 and 1 get
                        // one and index 2 does not.
                        if (index < choices.size - 1) {
                            HorizontalDivider(
                                color = ThemeManager.surface2.copy(alpha = 0.5f)
                            )
                        }
                    }
                }
            }
        }

        // Conditional text input when choice requires it
        if (selectedChoice?.requiresTextInput == true && selectedValue.isNotEmpty()) {
            // Needs both a matched choice flagged requiresTextInput and a non-empty selectedValue;
            // switching to an unflagged choice hides the field but leaves additionalText with the
            // caller unchanged.
            Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
            // The field shows additionalText and forwards each edit unchanged. The border colors
            // equal the container color, so no outline shows in either focus state. The
            // placeholder is a literal string, not a resource.
            OutlinedTextField(
                value = additionalText,
                onValueChange = onAdditionalTextChange,
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                textStyle = DiditTypography.body.copy(color = ThemeManager.pillText),
                placeholder = { Text(text = "Please specify") },
                shape = RoundedCornerShape(ThemeManager.radiusButton),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = ThemeManager.surface2,
                    unfocusedContainerColor = ThemeManager.surface2,
                    cursorColor = ThemeManager.pillText,
                    focusedBorderColor = ThemeManager.surface2,
                    unfocusedBorderColor = ThemeManager.surface2
                )
            )
        }
    }
}
