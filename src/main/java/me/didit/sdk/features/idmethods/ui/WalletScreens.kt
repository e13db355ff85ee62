/*
 * Two stateless Compose screens for a wallet-based identity method, both built on
 * IdMethodScreenScaffold with a step position, title, description, footer buttons and a centered
 * body. The launch screen shows the provider mark and name, and a button that opens the wallet
 * once an authorization URL is present. The waiting screen shows a smaller mark inside a tinted
 * circular halo above a spinner while authorization runs. The caller supplies the provider, URL,
 * feature index and nullable callbacks, and each null callback removes its button. The provider
 * name is formatted into the title, description and button strings through string resources.
 */
package me.didit.sdk.features.idmethods.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.models.session.WalletProvider
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.SecondaryButton
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * The launch screen shows the mark alone, with no halo, so it uses the largest of the three sizes.
 */
private val WALLET_MARK_SIZE = 64.dp
/**
 * On the waiting screen the 48dp mark sits centered in this 80dp circle, leaving a tinted ring of
 * (80 - 48) / 2 = 16dp on each side.
 */
private val WALLET_HALO_SIZE = 80.dp
private val WALLET_WAITING_MARK_SIZE = 48.dp

/** Landing screen before opening the wallet authorization page. */
@Composable
fun WalletLaunchScreen(
    provider: WalletProvider,
    authorizeUrl: String?,
    currentFeatureIndex: Int,
    totalFeatures: Int,
    onClose: (() -> Unit)?,
    onContinueOnThisDevice: () -> Unit,
    onAlternativeMethod: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // The open button stays disabled and shows a spinner while authorizeUrl is null, so onContinueOnThisDevice can
    // fire only once a URL exists.
    IdMethodScreenScaffold(
        currentFeatureIndex = currentFeatureIndex,
        totalFeatures = totalFeatures,
        title = stringResource(R.string.id_methods_wallet_launch_title, provider.name),
        description = stringResource(R.string.id_methods_wallet_launch_description, provider.name),
        onClose = onClose,
        modifier = modifier,
        true,
        footer = {
            PrimaryButton(
                text = stringResource(R.string.id_methods_wallet_open, provider.name),
                onClick = onContinueOnThisDevice,
                modifier = Modifier.fillMaxWidth(),
                enabled = authorizeUrl != null,
                loading = authorizeUrl == null,
            )
            if (onAlternativeMethod != null) {
                // A null onAlternativeMethod hides this button rather than showing one that does
                // nothing.
                SecondaryButton(
                    text = stringResource(R.string.id_methods_use_another_method),
                    onClick = onAlternativeMethod,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
        body = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingLG),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                WalletMark(providerId = provider.id, providerName = provider.name, size = WALLET_MARK_SIZE)
                // The name is repeated under the mark even though it already appears in the title,
                // description and button text.
                Text(
                    text = provider.name,
                    style = DiditTypography.body,
                    color = ThemeManager.primary,
                    textAlign = TextAlign.Center,
                )
            }
        },
    )
}

/** Waiting screen shown while the wallet authorization is in progress. */
@Composable
fun WalletWaitingScreen(
    provider: WalletProvider,
    currentFeatureIndex: Int,
    totalFeatures: Int,
    onClose: (() -> Unit)?,
    onOpenWallet: (() -> Unit)?,
    onAlternativeMethod: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // Unlike the launch screen, this screen takes no URL. Its primary button is never disabled or
    // loading; whether it appears at all depends only on whether the caller passes onOpenWallet.
    IdMethodScreenScaffold(
        currentFeatureIndex = currentFeatureIndex,
        totalFeatures = totalFeatures,
        title = stringResource(R.string.id_methods_wallet_waiting_title),
        description = stringResource(R.string.id_methods_wallet_waiting_description, provider.name),
        onClose = onClose,
        modifier = modifier,
        true,
        footer = {
            onOpenWallet?.let {
                // The reopen button appears only when onOpenWallet is non-null. Passing null leaves the
                // user waiting with no way to relaunch the wallet.
                PrimaryButton(
                    text = stringResource(R.string.id_methods_wallet_open, provider.name),
                    onClick = it,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            onAlternativeMethod?.let {
                // As on the launch screen, a null onAlternativeMethod omits this button. If both
                // callbacks are null, the footer renders nothing.
                SecondaryButton(
                    text = stringResource(R.string.id_methods_use_another_method),
                    onClick = it,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
        body = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXL),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The halo is button1 at 10% alpha, so it follows the theme's button colour as a
                // faint backdrop behind the mark.
                Box(
                    modifier = Modifier
                        .size(WALLET_HALO_SIZE)
                        .background(ThemeManager.button1.copy(alpha = 0.1f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // This is the same mark as on the launch screen, shrunk to 48dp so that it
                    // fits inside the halo.
                    WalletMark(
                        providerId = provider.id,
                        providerName = provider.name,
                        size = WALLET_WAITING_MARK_SIZE,
                    )
                }
                // The indicator gets no progress value, so it is indeterminate and keeps spinning
                // for as long as this screen stays composed. It is sized by the theme's iconLarge
                // dimension rather than by the wallet size constants.
                CircularProgressIndicator(
                    modifier = Modifier.size(DiditDimensions.iconLarge),
                    color = ThemeManager.button1,
                )
            }
        },
    )
}
