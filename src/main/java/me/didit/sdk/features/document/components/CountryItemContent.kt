package me.didit.sdk.features.document.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import me.didit.sdk.models.Country

// Item content for one country of the list, looked up by index.
private fun CountryItemContent(
    items: List<Country>,
    onCountrySelected: (Country) -> Unit
): @Composable LazyItemScope.(index: Int) -> Unit = { index ->
    val country = items[index]
    CountryListItem(country = country, onClick = { onCountrySelected(country) })
}
