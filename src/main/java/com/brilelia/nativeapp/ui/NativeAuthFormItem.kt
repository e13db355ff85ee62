/*
 * Draws one row of a lazy country list: the region code at the given index becomes a full-width
 * text button labelled with its localized country name. The click handler is built from that code
 * and the three shared states, and remember keyed on the code keeps one handler instance across
 * recompositions until the row's code changes.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import java.util.Locale

internal class NativeAuthFormItem(
    private val items: List<String>,
    private val country: MutableState<String>,
    private val countriesOpen: MutableState<Boolean>,
    private val countrySearch: MutableState<String>,
) {
    @Composable fun LazyItemScope.Content(index: Int) {
        val item = items[index]
        TextButton(
            onClick = remember(item) { NativeAuthFormCountryClick(item, country, countriesOpen, countrySearch) },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(Locale.Builder().setRegion(item).build().displayCountry) }
    }
}
