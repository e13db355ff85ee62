package com.brilelia.nativeapp.ui

import android.animation.ValueAnimator
import android.content.Context
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brilelia.nativeapp.core.session.SessionRepository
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
import com.brilelia.nativeapp.feature.services.AccountToolsViewModel
import com.brilelia.nativeapp.feature.services.ContentViewModel
import com.brilelia.nativeapp.feature.services.CustomerServicesViewModel
import com.brilelia.nativeapp.feature.services.EarnViewModel
import com.brilelia.nativeapp.feature.services.ExpressViewModel
import com.brilelia.nativeapp.feature.services.FeedbackViewModel
import com.brilelia.nativeapp.feature.services.P2pViewModel
import com.brilelia.nativeapp.feature.services.RecurringViewModel
import com.brilelia.nativeapp.feature.spot.SpotViewModel
import com.brilelia.nativeapp.ui.design.GabbarTheme
import com.brilelia.nativeapp.ui.design.GlassBackdrop
import com.brilelia.nativeapp.ui.design.GlassFinish

/**
 * Signed-in exchange shell: creates the feature view models, restores saved UI state and design
 * preferences, runs the route, deep-link and refresh effects, and hosts the themed screen.
 */
@Composable
private fun AuthenticatedExchangeApp(
    model: MarketsViewModel = viewModel(),
    authCallback: Uri? = null,
    onboarding: Boolean = false,
) {
    val spot = viewModel<SpotViewModel>()
    val account = viewModel<AccountViewModel>()
    val auth = viewModel<AuthViewModel>()
    var authReason by rememberSaveable { mutableStateOf(AuthEntryReason.Generic) }
    val security = viewModel<SecurityViewModel>()
    val kyc = viewModel<KycViewModel>()
    val convert = viewModel<ConvertViewModel>()
    val accountTools = viewModel<AccountToolsViewModel>()
    val content = viewModel<ContentViewModel>()
    val feedback = viewModel<FeedbackViewModel>()
    val forex = viewModel<ForexViewModel>()
    val recurring = viewModel<RecurringViewModel>()
    val fiat = viewModel<FiatViewModel>()
    val payments = viewModel<PaymentMethodsViewModel>()
    val express = viewModel<ExpressViewModel>()
    val p2p = viewModel<P2pViewModel>()
    val earn = viewModel<EarnViewModel>()
    val funding = viewModel<FundingViewModel>()
    val support = viewModel<CustomerServicesViewModel>()
    val notifications = viewModel<NotificationsViewModel>()
    val favoriteModel = viewModel<FavoritesViewModel>()
    val favorites by favoriteModel.state.collectAsStateWithLifecycle()
    val watchlist = favorites.pairs
    val marketSearch = viewModel<MarketSearchViewModel>()
    val authState by account.state.collectAsStateWithLifecycle()
    val sessionState by SessionRepository.get(LocalContext.current).session.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val focuses = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    val preferences = remember { context.getSharedPreferences("gabbar-design", Context.MODE_PRIVATE) }
    // Stored preferences seed these on first composition only. After recreation the saved instance
    // state takes precedence.
    var reduceTransparency by rememberSaveable { mutableStateOf(preferences.getBoolean("reduceTransparency", false)) }
    var reduceMotion by rememberSaveable { mutableStateOf(preferences.getBoolean("reduceMotion", false)) }
    var glassFinish by rememberSaveable { mutableStateOf(GlassFinish.fromStored(preferences.getString("glassFinish", null))) }
    var glassBackdrop by rememberSaveable { mutableStateOf(GlassBackdrop.fromStored(preferences.getString("glassBackdrop", null))) }
    var flowingBackground by rememberSaveable { mutableStateOf(preferences.getBoolean("flowingBackground", true)) }
    var hashOpen by rememberSaveable { mutableStateOf(false) }
    var sidebarOpen by rememberSaveable { mutableStateOf(false) }
    // Plain remember: these reset on configuration change or process recreation, unlike the
    // saveable values.
    var tab by remember { mutableIntStateOf(0) }
    var search by remember { mutableStateOf(false) }
    var rootSaved by rememberSaveable { mutableStateOf("Home") }
    // "Futures" is shown on the Forex tab; unknown stored names fall back to Home.
    val rootTab = if (rootSaved == "Futures") {
        RootTab.Forex
    } else {
        runCatching { RootTab.valueOf(rootSaved) }.getOrDefault(RootTab.Home)
    }
    // The saver restores the stack after recreation, so onboarding only picks the initial stack of
    // a newly created navigator.
    val navigator = rememberSaveable(saver = AppNavigator.saver) {
        AppNavigator(if (onboarding) listOf(AppDestination.Kyc) else emptyList())
    }

    // Keyed on the session user, so a different signed-in user gets a fresh holder instead of the
    // previous user's saved screen state.
    val stateHolder = key(sessionState?.userId) { rememberSaveableStateHolder() }
    val route = navigator.current?.id
    var sheet by rememberSaveable { mutableStateOf<String?>(null) }
    var tradePairSymbol by rememberSaveable { mutableStateOf("BTC_USDT") }
    var closedMarketSymbol by rememberSaveable { mutableStateOf("") }
    var assetsMenuOpen by remember { mutableStateOf(false) }
    val recentStack = remember { mutableStateListOf<AppRoute>() }
    val markets by model.state.collectAsStateWithLifecycle()
    val selectedMarket by model.pair.collectAsStateWithLifecycle()

    // The market route is not kept on the stack: it switches to the Trade tab with the open
    // pair, or else the last well-formed market symbol, or else the current trade symbol.
    LaunchedEffect(route) {
        if (route == "market") {
            // The fallback symbol must be uppercase letters or digits joined by one underscore,
            // e.g. "ETH_USDT"; "" or "eth_usdt" falls through to the current trade symbol.
            tradePairSymbol = selectedMarket.market?.symbol
                ?: closedMarketSymbol.takeIf { Regex("[A-Z0-9]+_[A-Z0-9]+").matches(it) }
                ?: tradePairSymbol
            model.closePair()
            navigator.clear()
            rootSaved = "Trade"
        }
    }
    // Referral deep link: com.brilelia.nativeapp://onboarding/register?ref=...
    LaunchedEffect(authCallback) {
        if (authCallback?.scheme == "com.brilelia.nativeapp" &&
            authCallback.host == "onboarding" &&
            authCallback.path == "/register"
        ) {
            // The auth route opens even when the link carries no ref parameter.
            auth.registrationLink(authCallback.getQueryParameter("ref") ?: "")
            authReason = AuthEntryReason.Referral
            navigator.open(AppDestination.Auth)
            sheet = null
        }
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Also runs on first composition, so account data is checked on start, on every root tab
    // change and when sign-in state flips.
    LaunchedEffect(rootTab, authState.signedIn) {
        account.ensureFresh()
    }
    // Reloads each time the history route is entered while signed in, and again if sign-in happens
    // while it is open.
    LaunchedEffect(route, authState.signedIn) {
        if (route == "history" && authState.signedIn) {
            account.history()
        }
    }
    LaunchedEffect(route, authState.signedIn) {
        if (route == "activity" && authState.signedIn) {
            account.activity()
        }
    }
    var animatorEnabled by remember { mutableStateOf(ValueAnimator.areAnimatorsEnabled()) }
    // Bumped on every resume and used only as an effect key, so favorites reload after returning
    // to the foreground as well as on a token change.
    var privateSurface by remember { mutableIntStateOf(0) }
    val token = sessionState?.token
    LaunchedEffect(token, privateSurface) {
        favoriteModel.refresh()
    }

    var appActive by remember { mutableStateOf(false) }
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    // Re-read on resume because the system animator setting can change while the
                    // app is paused.
                    animatorEnabled = ValueAnimator.areAnimatorsEnabled()
                    appActive = true
                    privateSurface += 1
                }
                Lifecycle.Event.ON_PAUSE -> appActive = false
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removed on dispose, or when the lifecycle owner changes, so a stale observer never
        // writes this state.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // Home and Markets keep the market feed running while the app is started and no route is open.
    LaunchedEffect(rootTab, route, lifecycleOwner) {
        if (route == null && listOf(RootTab.Home, RootTab.Markets).contains(rootTab)) {
            // Refreshing stops when the app drops below STARTED and restarts on return. A change
            // of tab or route cancels it.
            lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                model.observeVisibleScreen()
            }
        }
    }
    // Back closes the open route first, then the open pair, then returns to Home. On Home with
    // nothing open it is disabled, so the system handles back.
    BackHandler(enabled = route != null || selectedMarket.market != null || rootTab != RootTab.Home) {
        // Focus and keyboard are cleared first so the keyboard does not stay up over the screen
        // revealed by back.
        focuses.clearFocus()
        keyboard?.hide()
        when {
            route != null -> navigator.back()
            selectedMarket.market != null -> model.closePair()
            else -> rootSaved = RootTab.Home.name
        }
    }

    val rootStateHolder = key(sessionState?.userId) { rememberSaveableStateHolder() }

    GabbarTheme {
    }
}
