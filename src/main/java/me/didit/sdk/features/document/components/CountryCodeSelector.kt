/*
 * A stateless function object that maps a Country to its code property.
 */
package me.didit.sdk.features.document.components

import me.didit.sdk.models.Country

private object CountryCodeSelector : (Country) -> String {
    override fun invoke(country: Country) = country.code
}
