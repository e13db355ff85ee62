package com.brilelia.nativeapp.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.brilelia.nativeapp.core.session.CustomerSession
import com.brilelia.nativeapp.data.Market
import com.brilelia.nativeapp.feature.account.AccountState
import com.brilelia.nativeapp.feature.account.AccountViewModel
import com.brilelia.nativeapp.feature.account.AuthViewModel
import com.brilelia.nativeapp.feature.account.KycViewModel
import com.brilelia.nativeapp.feature.account.NotificationsViewModel
import com.brilelia.nativeapp.feature.account.SecurityViewModel
import com.brilelia.nativeapp.feature.convert.ConvertViewModel
import com.brilelia.nativeapp.feature.forex.ForexViewModel
import com.brilelia.nativeapp.feature.funding.FiatViewModel
import com.brilelia.nativeapp.feature.funding.FundingViewModel
import com.brilelia.nativeapp.feature.funding.PaymentMethodsViewModel
import com.brilelia.nativeapp.feature.markets.FavoritesViewModel
import com.brilelia.nativeapp.feature.markets.MarketSearchViewModel
import com.brilelia.nativeapp.feature.markets.MarketsViewModel
import com.brilelia.nativeapp.feature.markets.PairState
import com.brilelia.nativeapp.feature.preview.GlassTier
import com.brilelia.nativeapp.feature.preview.serviceCatalogue
import com.brilelia.nativeapp.feature.services.AccountToolsViewModel
import com.brilelia.nativeapp.feature.services.ContentViewModel
import com.brilelia.nativeapp.feature.services.CustomerServicesViewModel
import com.brilelia.nativeapp.feature.services.EarnViewModel
import com.brilelia.nativeapp.feature.services.ExpressViewModel
import com.brilelia.nativeapp.feature.services.FeedbackViewModel
import com.brilelia.nativeapp.feature.services.P2pViewModel
import com.brilelia.nativeapp.feature.services.RecurringViewModel
import com.brilelia.nativeapp.ui.design.GlassBackdrop
import com.brilelia.nativeapp.ui.design.GlassEnvironment
import com.brilelia.nativeapp.ui.design.GlassFinish
import com.brilelia.nativeapp.ui.design.Muted
import com.brilelia.nativeapp.ui.design.ScreenHeading

/**
 * Renders the screen for a detail route, or the open pair or root tab when route is null. All
 * models and callbacks come from the caller, and the only state created here is the keyed and
 * saveable scopes below.
 */
@Composable
private fun DetailRouteScreen(
    route: String?,
    tab: RootTab,
    session: CustomerSession?,
    notifications: NotificationsViewModel,
    markets: MarketsViewModel,
    marketRows: List<Market>,
    search: MarketSearchViewModel,
    favoriteSymbols: List<String>,
    favoritesModel: FavoritesViewModel,
    pairState: State<PairState>,
    selectedSymbol: MutableState<String>,
    pairFailed: Boolean,
    status: String,
    auth: AuthViewModel,
    websocketEnabled: Boolean,
    account: AccountViewModel,
    accountState: AccountState,
    security: SecurityViewModel,
    kyc: KycViewModel,
    funding: FundingViewModel,
    accountTools: AccountToolsViewModel,
    content: ContentViewModel,
    feedback: FeedbackViewModel,
    recurring: RecurringViewModel,
    fiat: FiatViewModel,
    paymentMethods: PaymentMethodsViewModel,
    express: ExpressViewModel,
    p2p: P2pViewModel,
    earn: EarnViewModel,
    customerServices: CustomerServicesViewModel,
    forex: ForexViewModel,
    convert: ConvertViewModel,
    glassEnvironment: GlassEnvironment,
    lightweight: Boolean,
    lowSpec: Boolean,
    accessibility: Boolean,
    chromeFinish: GlassFinish,
    glassBackdrop: GlassBackdrop,
    cursorLens: Boolean,
    onLightweightChange: (Boolean) -> Unit,
    onLowSpecChange: (Boolean) -> Unit,
    onAccessibilityChange: (Boolean) -> Unit,
    onFinishChange: (GlassFinish) -> Unit,
    onBackdropChange: (GlassBackdrop) -> Unit,
    onCursorLensChange: (Boolean) -> Unit,
    onSignedIn: () -> Unit,
    onHistoryRefresh: () -> Unit,
    onDepositAuth: () -> Unit,
    onFundingAuth: () -> Unit,
    onConvertStart: () -> Unit,
    back: () -> Unit,
    navigate: (RootTab) -> Unit,
    openService: (String) -> Unit,
    openMarket: (String) -> Unit,
    tabStateHolder: SaveableStateHolder,
    tabContent: @Composable () -> Unit,
) {
    // Route strings must match the ids passed to openService, and a null route falls through to
    // the else branch.
    when (route) {
        "notifications" -> ConnectedNotificationsScreen(notifications, back)
        "search" -> MarketSearchScreen(
            model = search,
            rows = marketRows,
            favorites = favoriteSymbols,
            onBack = back,
            onOpenMarket = openMarket,
            onToggleFavorite = favoritesModel::toggle,
        )
        "services" -> ServicesScreen(onBack = back, onOpen = openService)
        "account-center" -> AccountCenterScreen(
            state = accountState,
            onBack = back,
            onOpen = openService,
        )
        "privacy" -> PrivacyScreen(onBack = back, onOpen = openService)
        "market" -> if (pairState.value.market != null) {
            // The pair is read again when Trade is pressed, not captured at composition. If the
            // market was cleared in between, requireNotNull throws IllegalArgumentException
            // instead of opening Trade with a stale symbol.
            MarketDetailScreen(
                pair = pairState.value,
                onBack = back,
                onInterval = markets::interval,
                onRefresh = markets::refreshPair,
                onTrade = {
                    selectedSymbol.value = requireNotNull(pairState.value.market).symbol
                    navigate(RootTab.Trade)
                },
            )
        } else Column(Modifier.padding(16.dp)) {
            // The heading is shown even with no market so that back remains available.
            ScreenHeading(title = "Market", onBack = back)
            // A spinner shows only while the pair has not failed and a status message is present.
            // A failed pair or a blank status both show the unavailable message.
            if (!pairFailed && status.isNotBlank()) LinearProgressIndicator(Modifier.fillMaxWidth())
            else Text("Pair unavailable. Return to Markets.", color = Muted)
        }
        "settings" -> SettingsScreen(
            lightweight = lightweight,
            lowSpec = lowSpec,
            accessibility = accessibility,
            glassTier = if (glassEnvironment.lightweight) {
                // In a lightweight environment any tier other than Opaque is reported with the
                // emulator label. Opaque is still shown by its own name.
                if (glassEnvironment.tier != GlassTier.Opaque) "Lightweight glass (emulator)" else glassEnvironment.tier.name
            } else {
                glassEnvironment.tier.name
            },
            onLightweightChange = onLightweightChange,
            onLowSpecChange = onLowSpecChange,
            onAccessibilityChange = onAccessibilityChange,
            onOpenComponents = { openService("components") },
            onBack = back,
            onOpenAppearance = { openService("appearance") },
            onOpenPrivacy = { openService("privacy") },
        )
        "appearance" -> AppearanceScreen(
            chromeFinish = chromeFinish,
            backdrop = glassBackdrop,
            cursorLens = cursorLens,
            onFinishChange = onFinishChange,
            onBackdropChange = onBackdropChange,
            onCursorLensChange = onCursorLensChange,
            onBack = back,
        )
        "components" -> ComponentsScreen(onBack = back)
        "auth" -> NativeAuthScreen(
            auth = auth,
            onBack = back,
            onSignedIn = onSignedIn,
            websocketEnabled = websocketEnabled,
        )
        "account" -> ConnectedProfileScreen(
            accountState,
            account::refresh,
            { openService("auth") },
            account::signOut,
            back,
            account::updateProfile,
        )
        "history" -> ConnectedHistoryScreen(
            accountState,
            { account.history(it) },
            onHistoryRefresh,
            back,
            { openService("auth") },
        )
        "security" -> ConnectedSecurityScreen(
            securityModel = security,
            accountState = accountState,
            onBack = back,
            onOpenAuth = { openService("auth") },
            onSignedOut = account::signOut,
        )
        "activity" -> ConnectedActivityScreen(
            state = accountState,
            onRefresh = account::refresh,
            onBack = back,
            onOpenAuth = { openService("auth") },
        )
        "kyc" -> ConnectedKycScreen(
            kycModel = kyc,
            isAuthenticated = accountState.signedIn,
            onBack = back,
            onOpenAuth = { openService("auth") },
            onRefresh = account::refresh,
            country = accountState.profile?.country,
        )
        "deposit" -> key(session?.token) {
            // Keying on the session token discards the deposit subtree and its remembered state
            // whenever the token changes. Signing in, signing out or switching accounts therefore
            // starts the screen fresh.
            ConnectedDepositScreen(
                model = funding,
                onBack = back,
                onOpenAuth = onDepositAuth,
            )
        }
        "withdraw", "transfer" -> key(route, session?.token) {
            // The route is part of the key so that moving between withdraw and transfer rebuilds
            // the screen instead of reusing the other one's state. route!! cannot fail here
            // because this branch only matches non-null literals.
            ConnectedFundingScreen(
                model = funding,
                route = route!!,
                tfaEnabled = accountState.profile?.tfa == true,
                onBack = back,
                onOpenAuth = onFundingAuth,
            )
        }
        "export" -> ConnectedExportScreen(
            model = accountTools,
            onBack = back,
        )
        "delete" -> ConnectedClosureScreen(
            model = accountTools,
            onBack = back,
        )
        "forex" -> key(session?.userId) {
            // This is keyed on userId rather than the token. A new token for the same user keeps
            // the forex screen's state, and a different user resets it.
            NativeForexScreen(
                viewModel = forex,
                onBack = back,
                onLogin = { openService("auth") },
                onConvert = { openService("convert") },
            )
        }
        "convert" -> ConnectedConvertScreen(
            model = convert,
            isAuthenticated = accountState.signedIn,
            onBack = back,
            onAuth = { openService("auth") },
            onStart = onConvertStart,
        )
        "recurring" -> ConnectedRecurringScreen(
            model = recurring,
            onBack = back,
        )
        "fiat" -> ConnectedFiatScreen(
            model = fiat,
            onBack = back,
            onPaymentMethods = { openService("payment-methods") },
            onHistory = { openService("history") },
        )
        "payment-methods" -> ConnectedPaymentMethodsScreen(
            model = paymentMethods,
            onBack = back,
        )
        "buy" -> ConnectedExpressScreen(
            model = express,
            onBack = back,
            onSubmit = { offerId ->
                offerId?.let(p2p::detail)
                openService("p2p")
            },
        )
        "p2p" -> ConnectedP2pScreen(
            model = p2p,
            onBack = back,
            onOpenPaymentMethods = { openService("payment-methods") },
        )
        "earn" -> ConnectedEarnScreen(
            model = earn,
            onBack = back,
            onOpenTransfer = { openService("transfer") },
        )
        "support" -> ConnectedSupportScreen(
            model = customerServices,
            onBack = back,
            onOpenFaq = { openService("faq") },
        )
        "rewards", "referral" -> key(route, session?.token) {
            // Rewards and referral share one model. Keying on the route keeps their remembered
            // state apart, and the token resets both on sign-in or sign-out.
            ConnectedRewardsScreen(
                model = customerServices,
                referral = route == "referral",
                onBack = back,
            )
        }
        "terms", "fees", "research", "announcements", "faq" -> ConnectedContentScreen(
            model = content,
            route = route!!,
            onBack = back,
        )
        "feedback" -> ConnectedFeedbackScreen(
            model = feedback,
            onBack = back,
        )
        // Any other route is a catalogue service; without a route, show the open pair or the root tab.
        else -> if (route != null) {
            // Any route not matched by a literal above must be the id of a catalogue entry,
            // because first throws NoSuchElementException when none matches. Adding a new literal
            // route means adding its branch above, or it will be looked up here.
            val entry = serviceCatalogue.first { it.id == route }
            ServiceJourneyScreen(entry, onBack = back, onOpen = openService)
        } else if (pairState.value.market != null) {
            // With no route but an open pair, back closes the pair through the model instead of
            // calling back. This is unlike the "market" route, which pops the route.
            MarketDetailScreen(
                pair = pairState.value,
                onBack = markets::closePair,
                onInterval = markets::interval,
                onRefresh = markets::refreshPair,
                onTrade = {
                    selectedSymbol.value = requireNotNull(pairState.value.market).symbol
                    navigate(RootTab.Trade)
                },
            )
        } else {
            // Each root tab gets its own saved state under its enum name, so switching tabs
            // restores where each one was. Renaming a RootTab constant changes the key and drops
            // its saved state.
            tabStateHolder.SaveableStateProvider(tab.name) { tabContent() }
        }
    }
}
