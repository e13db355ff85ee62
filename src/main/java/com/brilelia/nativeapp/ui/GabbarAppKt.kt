package com.brilelia.nativeapp.ui

import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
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
import com.brilelia.nativeapp.feature.preview.GlassTier
import com.brilelia.nativeapp.feature.preview.PreviewSnapshot
import com.brilelia.nativeapp.feature.services.AccountToolsViewModel
import com.brilelia.nativeapp.feature.services.ContentViewModel
import com.brilelia.nativeapp.feature.services.CustomerServicesViewModel
import com.brilelia.nativeapp.feature.services.EarnViewModel
import com.brilelia.nativeapp.feature.services.ExpressViewModel
import com.brilelia.nativeapp.feature.services.FeedbackViewModel
import com.brilelia.nativeapp.feature.services.P2pViewModel
import com.brilelia.nativeapp.feature.services.RecurringViewModel
import com.brilelia.nativeapp.feature.spot.SpotViewModel
import com.brilelia.nativeapp.ui.design.Canvas
import com.brilelia.nativeapp.ui.design.GabbarGlassBackdrop
import com.brilelia.nativeapp.ui.design.LocalGlass
import dev.chrisbanes.haze.hazeSource

// Root layout of the authenticated exchange: glass backdrop, header, the
// active service page, the pair-search and add-funds sheets and the bottom dock.
@Composable
private fun AuthenticatedExchangeAppContent(
    activeService: String?,
    pairState: State<PairState>,
    hideChrome: MutableState<Boolean>,
    dockHeightPx: MutableIntState,
    spotViewModel: SpotViewModel,
    marketSearchViewModel: MarketSearchViewModel,
    favoritePairs: List<String>,
    activeSheet: MutableState<String?>,
    marketsViewModel: MarketsViewModel,
    pairSearchFavoritesOnly: MutableState<*>,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    navigator: AppNavigator,
    tabState: MutableState<*>,
    favoritesViewModel: FavoritesViewModel,
    authViewModel: AuthViewModel,
    serviceState: MutableState<*>,
    serviceStateHolder: SaveableStateHolder,
    selectedTab: RootTab,
    notificationsViewModel: NotificationsViewModel,
    showSettings: MutableState<*>,
    preferences: SharedPreferences,
    showProfile: MutableState<*>,
    showNotifications: MutableState<*>,
    showBiometricOffer: MutableState<*>,
    showDeviceApproval: MutableState<*>,
    showLegalDocument: MutableState<*>,
    accountViewModel: AccountViewModel,
    accountState: State<*>,
    securityViewModel: SecurityViewModel,
    kycViewModel: KycViewModel,
    fundingViewModel: FundingViewModel,
    accountToolsViewModel: AccountToolsViewModel,
    contentViewModel: ContentViewModel,
    feedbackViewModel: FeedbackViewModel,
    recurringViewModel: RecurringViewModel,
    fiatViewModel: FiatViewModel,
    paymentMethodsViewModel: PaymentMethodsViewModel,
    expressViewModel: ExpressViewModel,
    p2pViewModel: P2pViewModel,
    earnViewModel: EarnViewModel,
    customerServicesViewModel: CustomerServicesViewModel,
    forexViewModel: ForexViewModel,
    convertViewModel: ConvertViewModel,
    tabStateHolder: SaveableStateHolder,
    marketsState: State<MarketsState>,
    showExchangeSettings: MutableState<*>,
    showRiskDisclosure: MutableState<*>,
    serviceBackStack: SnapshotStateList<*>,
    settings: State<*>,
    previewSnapshot: PreviewSnapshot,
    pendingBiometricTrust: MutableState<*>,
    notificationsState: State<*>,
) {
    // Blur is sampled from the backdrop only when glass is neither lightweight nor the Opaque
    // tier; otherwise the backdrop is drawn without a haze source.
    val glass = LocalGlass.current
    // Any nonzero bottom IME inset counts as the keyboard being up.
    val imeVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0
    // The dock is only shown on root pages while no overlay or keyboard is up.
    val showDock = activeService == null && pairState.value.market == null && !imeVisible && !hideChrome.value
    // Content is padded by the dock's last measured height so the page's last row is not hidden
    // under the dock. The dock is itself padded for the navigation bar, so this value already
    // includes that inset.
    val contentBottomPadding = if (showDock) {
        with(LocalDensity.current) { dockHeightPx.intValue.toDp() }
    } else {
        0.dp
    }
    Box(Modifier.fillMaxSize().background(Canvas)) {
        GabbarGlassBackdrop(
            Modifier.matchParentSize().then(
                if (!glass.lightweight && glass.tier != GlassTier.Opaque) Modifier.hazeSource(glass.source) else Modifier
            )
        )
        // Only the top and horizontal safe-drawing insets are applied here. The bottom is left to
        // imePadding and to the content box or the dock, so it is not padded twice.
        Column(
            Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal))
                .imePadding()
        ) {
            // The header shows only on root pages with no market open and chrome not hidden, and
            // never on the Trade or Forex tabs, which supply their own top area.
            if (activeService == null && pairState.value.market == null && !hideChrome.value &&
                selectedTab !in listOf(RootTab.Trade, RootTab.Forex)
            ) {
                ExchangeHeader(
                    {
                        // Each header action opens a service by its string key through the same
                        // path, which also clears focus and the keyboard.
                        openService(focusManager, keyboardController, authViewModel, activeService, serviceStateHolder,
                            navigator, activeSheet, marketsViewModel, tabState, serviceState, "search")
                    },
                    {
                        openService(focusManager, keyboardController, authViewModel, activeService, serviceStateHolder,
                            navigator, activeSheet, marketsViewModel, tabState, serviceState, "account-center")
                    },
                    {
                        openService(focusManager, keyboardController, authViewModel, activeService, serviceStateHolder,
                            navigator, activeSheet, marketsViewModel, tabState, serviceState, "support")
                    },
                    {
                        openService(focusManager, keyboardController, authViewModel, activeService, serviceStateHolder,
                            navigator, activeSheet, marketsViewModel, tabState, serviceState, "notifications")
                    },
                    selectedTab == RootTab.Home,
                )
            }
            // weight(1f) gives the page all the height left under the header. The 680.dp cap keeps
            // the page centred and readable on wide screens.
            Box(
                Modifier
                    .weight(1f)
                    .padding(bottom = contentBottomPadding)
                    .then(if (!showDock) Modifier.navigationBarsPadding() else Modifier)
                    .widthIn(max = 680.dp)
                    .fillMaxWidth()
                    .align(Alignment.CenterHorizontally)
            ) {
                // Saved UI state is keyed per service, with "root" used when no service is active,
                // so returning to a page restores its own scroll and input state.
                serviceStateHolder.SaveableStateProvider(activeService ?: "root") {
                    AuthenticatedExchangeAppPage(
                        activeService, notificationsViewModel, marketsViewModel, focusManager, keyboardController,
                        navigator, marketSearchViewModel, favoritePairs, activeSheet, pairSearchFavoritesOnly, tabState,
                        favoritesViewModel, authViewModel, serviceState, serviceStateHolder, pairState, glass,
                        showSettings, preferences, showProfile, showNotifications, showBiometricOffer,
                        showDeviceApproval, showLegalDocument, accountViewModel, accountState, securityViewModel,
                        kycViewModel, fundingViewModel, accountToolsViewModel, contentViewModel, feedbackViewModel,
                        recurringViewModel, fiatViewModel, paymentMethodsViewModel, expressViewModel, p2pViewModel,
                        earnViewModel, customerServicesViewModel, forexViewModel, convertViewModel, tabStateHolder,
                        selectedTab, marketsState, showExchangeSettings, showRiskDisclosure, serviceBackStack,
                        settings, previewSnapshot, pendingBiometricTrust, spotViewModel, notificationsState,
                        hideChrome,
                    )
                }
            }
        }
        // Children after the Column draw above it, so the notice, the sheets and the dock all sit
        // over the page in that order.
        SpotNoticeOverlay(spotViewModel)
        // A single activeSheet value means at most one sheet is open at a time; setting it to null
        // closes it.
        if (activeSheet.value == "pair-search") {
            MarketPairSheet(
                marketSearchViewModel,
                marketsState.value.rows,
                favoritePairs,
                { activeSheet.value = null },
                { market ->
                    selectSearchedMarket(activeSheet, pairSearchFavoritesOnly, focusManager, keyboardController,
                        marketsViewModel, navigator, tabState, market)
                },
                favoritesViewModel::toggle,
            )
        }
        if (activeSheet.value == "add-funds") {
            // The destination chosen in the sheet is opened as a service key, the same way header
            // actions are.
            AddFundsSheet(
                { activeSheet.value = null },
                { destination ->
                    openService(focusManager, keyboardController, authViewModel, activeService, serviceStateHolder,
                        navigator, activeSheet, marketsViewModel, tabState, serviceState, destination)
                },
            )
        }
        if (showDock) {
            RootDock(
                selectedTab,
                { nextTab ->
                    selectRootTab(focusManager, keyboardController, marketsViewModel, navigator, tabState, nextTab)
                },
                Modifier
                    .align(Alignment.BottomCenter)
                    .onSizeChanged { size -> dockHeightPx.intValue = size.height }
                    .navigationBarsPadding(),
            )
        }
    }
}
