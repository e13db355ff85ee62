package me.didit.sdk.features.document.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import me.didit.sdk.models.Country

// Item content showing the preselected country at the top of the list.
private fun PreselectedCountryItem(
    preselectedCountry: Country,
    onCountrySelected: (Country) -> Unit
): @Composable LazyItemScope.() -> Unit = {
    CountryListItem(
        country = preselectedCountry,
        onClick = { onCountrySelected(preselectedCountry) }
    )
}
