package me.didit.sdk.features.kyb

import me.didit.sdk.core.network.ApiErrorCodes
import me.didit.sdk.core.network.ApiException

/** The KYB sub-screen [KybCoordinator] shows. */
enum class KybScreen {
    SEARCH,
    RESULTS,
    CONFIRMATION,
    MANUAL_ENTRY,
    PROCESSING,
    DOCUMENTS,
    KEY_PEOPLE_CONFIRMATION,
    SENDING_LINKS,
    ASSOCIATED_PARTIES,
}

/**
 * A search the registry cannot answer (provider down, or the country not covered) sends the user
 * to manual entry; any other failure is shown on the search screen.
 */
internal fun kybSearchFailureFallsBackToManualEntry(error: Throwable): Boolean =
    (error as? ApiException)?.errorCode in setOf(
        ApiErrorCodes.KYB_REGISTRY_PROVIDER_UNAVAILABLE,
        ApiErrorCodes.KYB_REGISTRY_COUNTRY_UNSUPPORTED,
    )
