package me.didit.sdk.models.session

/**
 * Address information configured for this session.
 *
 * @property street Street address (required)
 * @property city City (required)
 * @property state State or province (required)
 * @property postalCode Postal or ZIP code (required)
 * @property country Country (required)
 */
data class AddressData(
    var street: String = "",
    var streetExtraInfo: String = "",
    var city: String = "",
    var state: String = "",
    var postalCode: String = "",
    var country: String = ""
) {
    /**
     * streetExtraInfo is optional, so it is not checked here; a whitespace-only field counts as
     * missing.
     */
    val isComplete: Boolean
        get() = street.isNotBlank() &&
                city.isNotBlank() &&
                state.isNotBlank() &&
                postalCode.isNotBlank() &&
                country.isNotBlank()

    /**
     * Unlike isComplete this also checks streetExtraInfo, so an address holding only that line is
     * neither empty nor complete.
     */
    val isEmpty: Boolean
        get() = street.isBlank() &&
                streetExtraInfo.isBlank() &&
                city.isBlank() &&
                state.isBlank() &&
                postalCode.isBlank() &&
                country.isBlank()

    companion object {
        // Shared default with every field blank.
        val EMPTY = AddressData()
    }
}
