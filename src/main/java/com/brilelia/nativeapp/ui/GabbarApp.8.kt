package com.brilelia.nativeapp.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.brilelia.nativeapp.core.session.CustomerSession
import com.brilelia.nativeapp.feature.account.AccountState
import com.brilelia.nativeapp.feature.account.AccountViewModel
import com.brilelia.nativeapp.feature.account.AuthViewModel
import com.brilelia.nativeapp.feature.forex.ForexViewModel
import com.brilelia.nativeapp.feature.markets.FavoritesViewModel
import com.brilelia.nativeapp.feature.markets.MarketsState
import com.brilelia.nativeapp.feature.markets.MarketsViewModel
import com.brilelia.nativeapp.feature.preview.PreviewSnapshot
import com.brilelia.nativeapp.feature.spot.SpotViewModel

// Shows the screen of the selected root tab and wires the callbacks it needs.
// The Trade and Forex screens are keyed on the session so they reset when the user changes.
@Composable
fun AuthenticatedExchangeAppContent(
    tab: RootTab,
    snapshot: PreviewSnapshot,
    flagsOn: MutableState<Boolean>,
    favorites: List<String>,
    favoritesViewModel: FavoritesViewModel,
    marketsViewModel: MarketsViewModel,
    tradeFuturesTrigger: MutableState<String?>,
    serviceQueryState: MutableState<String>,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController,
    router: AppNavigator,
    selectedRoute: MutableState<String>,
    auth: AuthViewModel,
    authPanel: MutableState<String?>,
    fallbackService: String,
    saveableStateHolder: SaveableStateHolder,
    accountViewModel: AccountViewModel,
    spotViewModel: SpotViewModel,
    forexViewModel: ForexViewModel,
    markets: State<MarketsState>,
    account: State<AccountState>,
    fallbackAccountState: State<AccountState>,
    session: State<CustomerSession?>,
    legacyTradeOn: MutableState<Boolean>,
) {
    // Only the selected tab's screen is in composition. Switching tabs disposes the previous
    // branch, and with it any state that screen keeps only in remember.
    when (tab) {
        // The error here prefers the live account error over the fallback one. Refresh reloads
        // account and favorites but not markets data. The flag toggle reads flagsOn when clicked,
        // not when composed, so repeated taps alternate correctly.
        RootTab.Home -> HomeScreen(
            state = marketsState(markets),
            preview = snapshot,
            hidden = isFlagOn(flagsOn),
            onHide = { setFlagOn(flagsOn, !isFlagOn(flagsOn)) },
            favorites = favorites,
            onFavorite = favoritesViewModel::toggle,
            onMarket = { market -> openTrade(tradeFuturesTrigger, serviceQueryState, focusManager, keyboardController, marketsViewModel, router, selectedRoute, market.symbol) },
            onService = { service -> openService(focusManager, keyboardController, auth, fallbackService, saveableStateHolder, router, tradeFuturesTrigger, marketsViewModel, selectedRoute, authPanel, service) },
            onMarkets = { navigate(focusManager, keyboardController, marketsViewModel, router, selectedRoute, RootTab.Markets) },
            onMore = { openService(focusManager, keyboardController, auth, fallbackService, saveableStateHolder, router, tradeFuturesTrigger, marketsViewModel, selectedRoute, authPanel, "services") },
            accountTotal = accountState(account).totalUsd,
            signedIn = accountState(account).signedIn,
            onTrade = { navigate(focusManager, keyboardController, marketsViewModel, router, selectedRoute, RootTab.Trade) },
            onAssets = { navigate(focusManager, keyboardController, marketsViewModel, router, selectedRoute, RootTab.Assets) },
            accountLoading = accountState(account).loading,
            accountError = accountState(account).error ?: fallbackState(fallbackAccountState).error,
            onRefresh = {
                accountViewModel.refresh()
                favoritesViewModel.refresh()
            },
        )

        // Markets shows its own error first and falls back to the account fallback error. The copy
        // changes only the error field. Opening a row selects the pair, which the detail route
        // screen shows over the tabs.
        RootTab.Markets -> MarketsScreen(
            state = marketsState(markets).copy(error = marketsState(markets).error ?: fallbackState(fallbackAccountState).error),
            preview = snapshot,
            favorites = favorites,
            onFavorite = favoritesViewModel::toggle,
            onOpen = marketsViewModel::select,
            onSearch = marketsViewModel::search,
            onQuote = marketsViewModel::quote,
            onRefresh = {
                marketsViewModel.refresh()
                favoritesViewModel.refresh()
            },
            onMore = { marketsViewModel.refresh(loadMore = true) },
        )

        // The key is the session token, so any token change disposes this subtree and rebuilds
        // WebSpotScreen with fresh remembered state. That includes a new token for the same user
        // and going to or from a null session. Only the pair query in serviceQueryState survives,
        // because it is held outside the key.
        RootTab.Trade -> key(customerSession(session)?.token) {
            WebSpotScreen(
                spotViewModel = spotViewModel,
                pairUrl = serviceQuery(serviceQueryState),
                onPairUrlChanged = { setServiceQuery(serviceQueryState, it) },
                onLogin = { openService(focusManager, keyboardController, auth, fallbackService, saveableStateHolder, router, tradeFuturesTrigger, marketsViewModel, selectedRoute, authPanel, "auth") },
                onDeposit = { openService(focusManager, keyboardController, auth, fallbackService, saveableStateHolder, router, tradeFuturesTrigger, marketsViewModel, selectedRoute, authPanel, "account") },
                onRefreshAccount = accountViewModel::refresh,
                onLegacyTradeToggle = { setLegacyTradeOn(legacyTradeOn, it) },
                favorites = favorites,
                onToggleFavorite = favoritesViewModel::toggle,
                onConvert = { openService(focusManager, keyboardController, auth, fallbackService, saveableStateHolder, router, tradeFuturesTrigger, marketsViewModel, selectedRoute, authPanel, "convert") },
                onP2P = { openService(focusManager, keyboardController, auth, fallbackService, saveableStateHolder, router, tradeFuturesTrigger, marketsViewModel, selectedRoute, authPanel, "p2p") },
                onQuickPay = { openService(focusManager, keyboardController, auth, fallbackService, saveableStateHolder, router, tradeFuturesTrigger, marketsViewModel, selectedRoute, authPanel, "services") },
            )
        }

        // This is keyed on userId rather than the token, so a token change for the same user keeps
        // the Forex screen's remembered state. A different user, or a null session, rebuilds it.
        // authenticated is always true on this path.
        RootTab.Forex -> key(customerSession(session)?.userId) {
            NativeForexScreen(
                viewModel = forexViewModel,
                onBack = { navigate(focusManager, keyboardController, marketsViewModel, router, selectedRoute, RootTab.Home) },
                onLogin = { openService(focusManager, keyboardController, auth, fallbackService, saveableStateHolder, router, tradeFuturesTrigger, marketsViewModel, selectedRoute, authPanel, "auth") },
                onConvert = { openService(focusManager, keyboardController, auth, fallbackService, saveableStateHolder, router, tradeFuturesTrigger, marketsViewModel, selectedRoute, authPanel, "convert") },
                authenticated = true,
            )
        }

        // Assets gets the account state as is, with no fallback error merged in. Its refresh
        // reloads only the account.
        RootTab.Assets -> ConnectedAssetsScreen(
            state = accountState(account),
            flagsOn = isFlagOn(flagsOn),
            onToggleFlags = { setFlagOn(flagsOn, !isFlagOn(flagsOn)) },
            onRefresh = accountViewModel::refresh,
            onAuth = { openService(focusManager, keyboardController, auth, fallbackService, saveableStateHolder, router, tradeFuturesTrigger, marketsViewModel, selectedRoute, authPanel, "auth") },
            onService = { service -> openService(focusManager, keyboardController, auth, fallbackService, saveableStateHolder, router, tradeFuturesTrigger, marketsViewModel, selectedRoute, authPanel, service) },
        )
    }
}
