/*
 * Draws one row of the country list. The row is marked selected when the option's code equals the
 * selected alpha-2 value, and clicking it passes that code to onSelect.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Item content for the country list. */
@Composable
internal fun QuestionnairePhoneItemContent(
    scope: LazyItemScope,
    index: Int,
    items: List<PhoneCountryOption>,
    selectedAlpha2: String,
    onSelect: (String) -> Unit,
) {
    // Index must be within items.
    val option = items[index]
    // Kept across recompositions until onSelect or the option changes, so the row keeps the same
    // click object.
    val onClick = remember(onSelect, option) { PhoneCountrySelectAction(onSelect, option) }
    PhoneCountryListItem(
        option,
        option.code == selectedAlpha2,
        onClick,
    )
}
