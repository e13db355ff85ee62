/*
 * Shows the ID methods step by collecting each of the coordinator's state flows and picking one
 * screen for the current IdMethodScreen variant. User actions go back to the coordinator as method
 * references or small lambdas. A change in any collected flow recomposes this function, so moving
 * to a new screen is driven only by the coordinator's state. A private helper builds the "use
 * another method" action only when the configuration reports an alternative. A second helper opens
 * wallet authorization URLs in a Custom Tab, then tries a plain view intent if that fails.
 */
package me.didit.sdk.features.idmethods.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import me.didit.sdk.R
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.idmethods.IdMethodScreen
import me.didit.sdk.features.idmethods.IdMethodsConfiguration
import me.didit.sdk.features.idmethods.IdMethodsCoordinator
import me.didit.sdk.features.idmethods.IdVerificationMethod
import me.didit.sdk.features.idmethods.LookupOutcome

/**
 * Glue between [IdMethodsCoordinator] state and the individual method screens.
 * Owns the coordinator-backed values and routes user input back to it.
 */
@Composable
internal fun IdMethodsStepView(
    coordinator: IdMethodsCoordinator,
    countryCode: String,
    currentFeatureIndex: Int,
    totalFeatures: Int,
    onClose: (() -> Unit)?,
    onChangeCountry: (() -> Unit)?,
    onExit: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Captured here because the wallet click lambdas call openInBrowser later, outside
    // composition, where LocalContext cannot be read.
    val context = LocalContext.current
    // Each collectAsState call subscribes for as long as this composable is in composition, and
    // the delegated values are re-read on every recomposition.
    val configuration by coordinator.configuration.collectAsState()
    val screen by coordinator.screen.collectAsState()
    val isSubmitting by coordinator.isSubmitting.collectAsState()
    val lookupValues by coordinator.lookupValues.collectAsState()
    val attemptsUsed by coordinator.attemptsUsed.collectAsState()
    val lookupFailure by coordinator.lookupFailure.collectAsState()
    val authorizeUrl by coordinator.authorizeUrl.collectAsState()
    val reportedMaxAttempts by coordinator.reportedMaxAttempts.collectAsState()
    val lookupRetryAllowed by coordinator.lookupRetryAllowed.collectAsState()

    // Binding the screen to current lets branches smart-cast and read fields such as providerId;
    // any variant not matched below renders nothing.
    when (val current = screen) {
        is IdMethodScreen.Entry, is IdMethodScreen.DocumentChooser -> {
            // Entry and DocumentChooser share one screen: the chooser lists documentGroups and
            // always hides wallet providers, even when isWalletPicker is set.
            val isDocumentChooser = current is IdMethodScreen.DocumentChooser
            IdMethodsEntryScreen(
                groups = if (isDocumentChooser) configuration.documentGroups() else configuration.groups(),
                countryCode = countryCode,
                showWalletProviders = !isDocumentChooser && configuration.isWalletPicker,
                currentFeatureIndex = currentFeatureIndex,
                totalFeatures = totalFeatures,
                onClose = onClose,
                onChangeCountry = onChangeCountry,
                onSelect = coordinator::select,
                modifier = modifier,
            )
        }

        is IdMethodScreen.LookupForm -> IdLookupFormScreen(
            fields = configuration.lookupFields(),
            values = lookupValues,
            consent = configuration.lookupConsent(),
            isSubmitting = isSubmitting,
            currentFeatureIndex = currentFeatureIndex,
            totalFeatures = totalFeatures,
            onClose = onClose,
            onValueChange = coordinator::updateLookupValue,
            onContinue = coordinator::continueFromForm,
            onAlternativeMethod = useAnotherMethodAction(coordinator, configuration, IdVerificationMethod.ID_LOOKUP),
            modifier = modifier,
        )

        is IdMethodScreen.LookupSelfieIntro -> IdLookupSelfieIntroScreen(
            currentFeatureIndex = currentFeatureIndex,
            totalFeatures = totalFeatures,
            onClose = onClose,
            onContinue = coordinator::continueToSelfieCapture,
            onBack = coordinator::backToLookupForm,
            modifier = modifier,
        )

        is IdMethodScreen.LookupSelfie -> IdLookupSelfieScreen(
            isSubmitting = isSubmitting,
            currentFeatureIndex = currentFeatureIndex,
            totalFeatures = totalFeatures,
            onClose = onClose,
            onCaptured = { base64 -> coordinator.submitLookup(base64) },
            onBack = coordinator::backToLookupForm,
            onAlternativeMethod = useAnotherMethodAction(coordinator, configuration, IdVerificationMethod.ID_LOOKUP),
            modifier = modifier,
        )

        is IdMethodScreen.LookupFailed -> IdMethodResultScreen(
            tone = MethodResultTone.WARNING,
            title = stringResource(
                if (lookupFailure == LookupOutcome.PROVIDER_ERROR) {
                    // Only PROVIDER_ERROR selects the provider-error texts; any other outcome,
                    // including null, shows the no-match title and description.
                    R.string.id_methods_provider_error_title
                } else {
                    R.string.id_methods_no_match_title
                },
            ),
            description = stringResource(
                if (lookupFailure == LookupOutcome.PROVIDER_ERROR) {
                    R.string.id_methods_provider_error_description
                } else {
                    // In the result screen below, the attempt line formats attemptsUsed against
                    // maxAttempts(reportedMaxAttempts). The retry label and its handler are both
                    // dropped when lookupRetryAllowed is false. The document link appears only
                    // when ID lookup can fall back to documents.
                    R.string.id_methods_no_match_description
                },
            ),
            attemptText = stringResource(
                R.string.id_methods_no_match_attempts,
                attemptsUsed,
                configuration.maxAttempts(reportedMaxAttempts),
            ),
            currentFeatureIndex = currentFeatureIndex,
            totalFeatures = totalFeatures,
            onClose = onClose,
            primaryActionLabel = stringResource(R.string.id_methods_no_match_retry).takeIf { lookupRetryAllowed },
            onPrimaryAction = (coordinator::retryLookup).takeIf { lookupRetryAllowed },
            secondaryActionLabel = stringResource(R.string.id_methods_use_document_instead)
                .takeIf { configuration.canFallBackToDocument(IdVerificationMethod.ID_LOOKUP) },
            onSecondaryAction = (coordinator::goToDocuments)
                .takeIf { configuration.canFallBackToDocument(IdVerificationMethod.ID_LOOKUP) },
            modifier = modifier,
        )

        is IdMethodScreen.WalletLaunch -> WalletLaunchScreen(
            provider = configuration.provider(current.providerId),
            authorizeUrl = authorizeUrl,
            currentFeatureIndex = currentFeatureIndex,
            totalFeatures = totalFeatures,
            onClose = onClose,
            onContinueOnThisDevice = {
                authorizeUrl?.let { url -> if (openInBrowser(context, url)) coordinator.didOpenWallet(current.providerId) }
            },
            onAlternativeMethod = useAnotherMethodAction(
                coordinator, configuration, IdVerificationMethod.WALLET, current.providerId,
            ),
            modifier = modifier,
        )

        is IdMethodScreen.WalletWaiting -> {
            // The provider is resolved from the id carried by the WalletWaiting state, not from
            // any collected flow.
            val provider = configuration.provider(current.providerId)
            // Copying the delegated state into a local val lets it be null-checked once; when
            // there is no URL, onOpenWallet is null, so the screen gets no open-wallet action.
            val url = authorizeUrl
            WalletWaitingScreen(
                provider = provider,
                currentFeatureIndex = currentFeatureIndex,
                totalFeatures = totalFeatures,
                onClose = onClose,
                onOpenWallet = url?.let { { openInBrowser(context, it) } },
                onAlternativeMethod = useAnotherMethodAction(
                    coordinator, configuration, IdVerificationMethod.WALLET, current.providerId,
                ),
                modifier = modifier,
            )
        }

        is IdMethodScreen.WalletFailed -> {
            // Resolved up front because both the retry label (provider.name) and the retry action
            // (provider.id) need it.
            val provider = configuration.provider(current.providerId)
            val fallbackToDocument = configuration.canFallBackToDocument(IdVerificationMethod.WALLET)
            // The document fallback takes precedence over the alternative-method link.
            val alternativeMethod = if (fallbackToDocument) {
                // With a document fallback, the alternative-method action is not built, so the
                // secondary slot can only lead to documents.
                null
            } else {
                useAnotherMethodAction(coordinator, configuration, IdVerificationMethod.WALLET, current.providerId)
            }
            IdMethodResultScreen(
                tone = MethodResultTone.WARNING,
                title = stringResource(R.string.id_methods_wallet_failed_title),
                description = stringResource(R.string.id_methods_wallet_failed_description),
                currentFeatureIndex = currentFeatureIndex,
                totalFeatures = totalFeatures,
                onClose = onClose,
                primaryActionLabel = stringResource(R.string.id_methods_wallet_retry, provider.name),
                onPrimaryAction = { coordinator.startWalletSignIn(provider.id) },
                secondaryActionLabel = when {
                    // Label and action are picked by the same conditions. With fallback, the
                    // screen shows "use document" and goToDocuments. Without fallback but with an
                    // alternative, it shows "use another method" and goToEntry. With neither, the
                    // label is null, and the action is the null alternativeMethod.
                    fallbackToDocument -> stringResource(R.string.id_methods_use_document_instead)
                    alternativeMethod != null -> stringResource(R.string.id_methods_use_another_method)
                    else -> null
                },
                onSecondaryAction = if (fallbackToDocument) coordinator::goToDocuments else alternativeMethod,
                modifier = modifier,
            )
        }

        is IdMethodScreen.Declined -> {
            // Declined carries its own method and optional providerId, so the alternative check
            // applies to whichever method was declined.
            val alternativeMethod = useAnotherMethodAction(
                coordinator, configuration, current.method, current.providerId,
            )
            IdMethodResultScreen(
                tone = MethodResultTone.DANGER,
                title = stringResource(R.string.id_methods_declined_title),
                description = stringResource(R.string.id_methods_declined_description),
                currentFeatureIndex = currentFeatureIndex,
                totalFeatures = totalFeatures,
                onClose = onClose,
                secondaryActionLabel = stringResource(
                    if (alternativeMethod != null) {
                        // With an alternative present, the button reads "use another method" and
                        // runs goToEntry; otherwise it reads "go back" and calls onExit, so a
                        // declined screen always has a way out.
                        R.string.id_methods_use_another_method
                    } else {
                        R.string.common_go_back
                    },
                ),
                onSecondaryAction = alternativeMethod ?: onExit,
                modifier = modifier,
            )
        }

        else -> Unit
    }
}

/** Returns an action back to the method entry when an alternative method exists, otherwise null. */
private fun useAnotherMethodAction(
    coordinator: IdMethodsCoordinator,
    configuration: IdMethodsConfiguration,
    current: IdVerificationMethod,
    providerId: String? = null,
): (() -> Unit)? = if (configuration.hasAlternativeMethod(current, providerId)) {
    { coordinator.goToEntry() }
} else {
    // Callers pass this null straight through as the screen's action, which leaves that screen
    // without the alternative-method link.
    null
}

/**
 * Opens the wallet authorization URL in a Custom Tab, falling back to a plain
 * browser view when that fails. Only http(s) URLs are opened. Returns whether
 * it was handed off successfully.
 */
private fun openInBrowser(context: Context, url: String): Boolean {
    // Uri.parse does not validate, so the scheme check below is the only filter on what gets
    // launched.
    val uri = Uri.parse(url)
    // Anything other than http or https, such as a custom app scheme, returns false. In
    // WalletLaunch that means didOpenWallet is not called and the screen stays where it is.
    if (uri.scheme != "https" && uri.scheme != "http") {
        if (SdkLogger.isEnabled) {
            Log.e("DiditSDK", "[IdMethods] Refusing to open a non-http wallet URL")
        }
        return false
    }
    return try {
        // FLAG_ACTIVITY_NEW_TASK is added because the Compose context is not guaranteed to be an
        // Activity, and starting an activity from a non-Activity context requires that flag on
        // Android.
        CustomTabsIntent.Builder()
            .build()
            .apply { intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
            .launchUrl(context, uri)
        // True only means the intent was handed to the system; it says nothing about whether
        // wallet sign-in later succeeds.
        true
    } catch (_: Exception) {
        try {
            // This second attempt uses a generic ACTION_VIEW; if no app can handle the URI,
            // startActivity throws and the inner catch reports failure.
            context.startActivity(Intent(Intent.ACTION_VIEW, uri).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
            true
        } catch (_: Exception) {
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[IdMethods] No browser available for the wallet sign-in")
            }
            // Both launch attempts failed, so the caller must not treat the wallet as opened.
            false
        }
    }
}
