/*
 * Renders the KYB step by observing the coordinator's current screen and showing the matching
 * screen composable. Each screen gets a one-based step number, the feature total and the optional
 * close callback.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import me.didit.sdk.features.kyb.KybCoordinator
import me.didit.sdk.features.kyb.KybScreen

@Composable
fun KybStepView(
    coordinator: KybCoordinator,
    totalFeatures: Int,
    currentFeatureIndex: Int,
    onClose: (() -> Unit)? = null,
) {
    // collectAsState recomposes this view whenever the coordinator emits a new screen, which
    // switches the shown composable.
    val screen by coordinator.currentScreen.collectAsState()

    // Screen values without a branch here fall to the empty else and render nothing.
    when (screen) {
        // Screens take a one-based step number, so feature index 0 shows as step 1 of
        // totalFeatures.
        KybScreen.SEARCH -> CompanySearchScreen(coordinator, currentFeatureIndex + 1, totalFeatures, onClose)
        KybScreen.RESULTS -> SearchResultsScreen(coordinator, currentFeatureIndex + 1, totalFeatures, onClose)
        KybScreen.CONFIRMATION -> CompanyConfirmationScreen(coordinator, currentFeatureIndex + 1, totalFeatures, onClose)
        KybScreen.MANUAL_ENTRY -> ManualEntryScreen(coordinator, currentFeatureIndex + 1, totalFeatures, onClose)
        KybScreen.PROCESSING -> ProcessingScreen(coordinator, currentFeatureIndex + 1, totalFeatures, onClose)
        KybScreen.DOCUMENTS -> DocumentUploadScreen(coordinator, currentFeatureIndex + 1, totalFeatures, onClose)
        KybScreen.KEY_PEOPLE_CONFIRMATION -> KeyPeopleConfirmationScreen(coordinator, currentFeatureIndex + 1, totalFeatures, onClose)
        // SENDING_LINKS shares the Associated Parties screen.
        KybScreen.SENDING_LINKS -> AssociatedPartiesScreen(coordinator, currentFeatureIndex + 1, totalFeatures, onClose)
        KybScreen.ASSOCIATED_PARTIES -> AssociatedPartiesScreen(coordinator, currentFeatureIndex + 1, totalFeatures, onClose)
        else -> {}
    }
}
