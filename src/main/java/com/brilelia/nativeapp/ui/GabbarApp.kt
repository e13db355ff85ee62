/*
 * Chooses between the signed-out flow and the signed-in exchange shell, and drives navigation
 * inside the shell. GabbarApp shows AuthenticatedExchangeApp only when the stored session's token
 * matches the token granted by the access check. Otherwise it shows the auth screen or the
 * access-check state, with the session-expired dialog on top. AuthenticatedExchangeApp keeps the
 * shared UI state (root tab name, navigator stack, open sheet, trade pair symbol, design settings)
 * in saveable states and hands the MutableState objects themselves to the top-level helpers.
 * Opening a service, a market or a tab therefore writes straight into that state, and the next
 * recomposition picks it up. AuthenticatedExchangeAppContent (header, sheets, dock) wraps
 * DetailRouteScreen, which draws the current route or, with none, the open pair or the root tab.
 */
package com.brilelia.nativeapp.ui

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brilelia.nativeapp.core.session.CustomerSession
import com.brilelia.nativeapp.core.session.SessionRepository
import com.brilelia.nativeapp.data.Market
import com.brilelia.nativeapp.feature.account.AccountState
import com.brilelia.nativeapp.feature.account.AccountViewModel
import com.brilelia.nativeapp.feature.account.AppAccess
import com.brilelia.nativeapp.feature.account.AppAccessViewModel
import com.brilelia.nativeapp.feature.account.AuthViewModel
import com.brilelia.nativeapp.feature.account.KycViewModel
import com.brilelia.nativeapp.feature.account.NativeAuthState
import com.brilelia.nativeapp.feature.account.NotificationsViewModel
import com.brilelia.nativeapp.feature.account.SecurityViewModel
import com.brilelia.nativeapp.feature.convert.ConvertViewModel
import com.brilelia.nativeapp.feature.forex.ForexViewModel
import com.brilelia.nativeapp.feature.funding.FiatViewModel
import com.brilelia.nativeapp.feature.funding.FundingViewModel
import com.brilelia.nativeapp.feature.funding.PaymentMethodsViewModel
import com.brilelia.nativeapp.feature.markets.FavoritesState
import com.brilelia.nativeapp.feature.markets.FavoritesViewModel
import com.brilelia.nativeapp.feature.markets.MarketSearchViewModel
import com.brilelia.nativeapp.feature.markets.MarketsState
import com.brilelia.nativeapp.feature.markets.MarketsViewModel
import com.brilelia.nativeapp.feature.markets.PairState
import com.brilelia.nativeapp.feature.preview.GlassTier
import com.brilelia.nativeapp.feature.preview.PreviewFixtures
import com.brilelia.nativeapp.feature.preview.PreviewSnapshot
import com.brilelia.nativeapp.feature.preview.serviceCatalogue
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
import com.brilelia.nativeapp.ui.design.GabbarTheme
import com.brilelia.nativeapp.ui.design.GlassBackdrop
import com.brilelia.nativeapp.ui.design.GlassEnvironment
import com.brilelia.nativeapp.ui.design.GlassFinish
import com.brilelia.nativeapp.ui.design.GlassHost
import com.brilelia.nativeapp.ui.design.LocalGlass
import com.brilelia.nativeapp.ui.design.Muted
import com.brilelia.nativeapp.ui.design.ScreenHeading
import com.brilelia.nativeapp.ui.design.canvas
import com.brilelia.nativeapp.ui.design.gold
import dev.chrisbanes.haze.hazeSource

/**
 * Labels are held as top-level lambdas so one instance is reused across recompositions. The
 * RowScope-receiver ones fit the content slot of Button and TextButton, as used by the
 * access-check screen and the expiry dialog.
 */
private val retryConnectionLabel: @Composable RowScope.() -> Unit = { Text("Retry connection") }

private val signInAgainTextButtonLabel: @Composable RowScope.() -> Unit = { Text("Sign in again") }

private val signInAgainLabel: @Composable () -> Unit = { Text("Sign in again") }

private val logInLabel: @Composable RowScope.() -> Unit = { Text("Log in") }

// The top-level app entry point wires the view models, the stored session and the sign-in
// flow together, and chooses which screen to show.
@Composable
fun GabbarApp(authCallback: Uri? = null) {
    // Both models come from the local ViewModelStoreOwner. The viewModel<AuthViewModel>() call
    // inside AuthenticatedExchangeApp, running under the same owner, returns this same
    // AuthViewModel instance, so mode and registration changes made here are visible there.
    val appAccessModel: AppAccessViewModel = viewModel()
    val authModel: AuthViewModel = viewModel()
    val appAccessState by appAccessModel.state.collectAsStateWithLifecycle()
    val authState by authModel.state.collectAsStateWithLifecycle()
    // The session and expiry-notice flows below drive both the branch choice at the end of this
    // function and the effects that reset the auth mode.
    val sessions = SessionRepository.get(LocalContext.current)
    val session by sessions.session.collectAsStateWithLifecycle()
    val expiryNotice by sessions.expiryNotice.collectAsStateWithLifecycle()
    // Restarts whenever the notice changes. A non-null notice puts the auth model back in Login
    // mode, so the screen behind the expiry dialog is ready for signing in. Clearing the notice to
    // null does nothing here.
    LaunchedEffect(expiryNotice) { if (expiryNotice != null) authModel.mode("Login") }
    // Keyed on the token, so it runs again on sign-in, sign-out and token change. When the session
    // has gone and the auth flow still reports step "complete", the flow is reset to Login so the
    // signed-out screen does not reopen on a finished journey. The step is read from the model's
    // current value when the effect runs, not from the collected authState.
    LaunchedEffect(session?.token) {
        if (session == null && authModel.state.value.step == "complete") authModel.mode("Login")
    }
    LaunchedEffect(authCallback) {
        if (session == null && authCallback?.scheme == "com.brilelia.nativeapp" &&
            authCallback.host == "onboarding" && authCallback.path == "/register") {
            authModel.registrationLink(authCallback.getQueryParameter("ref").orEmpty())
        }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Re-check app access every time the screen comes back to the foreground.
    DisposableEffect(lifecycleOwner) {
        // When the owner is already resumed, adding the observer replays the lifecycle events up
        // to the current state. So verify also runs right after composition, not only on later
        // returns to the foreground.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) appAccessModel.verify()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer when the owner changes or this leaves composition stops verify
        // calls from an owner that is no longer shown.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // May be null when no activity is available; the auth screen's back action then does nothing.
    val activity = LocalActivity.current
    val current = session
    // Only a Granted result carries a token; any other AppAccess state yields null, which never
    // equals a session token.
    val grantedToken = (appAccessState as? AppAccess.Granted)?.token
    // The shell is shown only when the granted token equals the stored session's token. A Granted
    // result left over from an earlier token therefore falls through to the signed-out branch and
    // its access-check screen. key(userId) discards the whole shell's remembered state when the
    // user changes. authCallback is passed as null, so the shell's referral effect does not fire
    // on this path. onboarding starts the shell's stack with KYC while the auth state still needs
    // KYC.
    if (current != null && grantedToken == current.token) key(current.userId) { AuthenticatedExchangeApp(authCallback = null, onboarding = authState.needsKyc) } else {
        GabbarTheme { signedOutContent(authModel, activity, appAccessModel, authCallback, session, appAccessState) }
    }

    // Drawn after either branch, so the dialog sits above it. With session null, the branch
    // underneath is the signed-out content.
    if (session == null && expiryNotice != null) GabbarTheme { expiredContent(sessions, authModel, expiryNotice) }
}

// Signed out: the auth screen; with a stored session, the access check (Verifying, or Retry and Sign in
// again when it could not complete).
@Composable
private fun signedOutContent(
    authModel: AuthViewModel,
    activity: Activity?,
    appAccessModel: AppAccessViewModel,
    authCallback: Uri?,
    session: CustomerSession?,
    appAccessState: AppAccess,
) {
    // The six arguments follow the same order as in AuthenticatedExchangeAppGlassHost:
    // transparency and motion not reduced, revision 0, Balanced finish, Gold backdrop and flowing
    // background off. These are fixed values that ignore the saved design preferences.
    GlassHost(false, false, 0, GlassFinish.Balanced, GlassBackdrop.Gold, false) {
        Box(
            Modifier
                .fillMaxSize()
                .background(canvas),
            contentAlignment = Alignment.TopStart,
        ) {
            // With no stored session, the sign-in flow is shown. Back closes the activity, and a
            // finished sign-in runs the access check again. A Granted result for the new token
            // then switches GabbarApp to the shell.
            if (session == null) {
                NativeAuthScreen(
                    authModel,
                    onBack = { activity?.finish() },
                    onSignedIn = appAccessModel::verify,
                    reason = if (authCallback?.host == "onboarding") {
                        // Only the host is checked here, so any callback with host onboarding,
                        // whatever its scheme or path, opens the auth screen with the referral
                        // reason.
                        AuthEntryReason.Referral
                    } else {
                        AuthEntryReason.Generic
                    },
                )
            } else {
                // A stored session whose token the access check has not granted: either still
                // being verified or reported unavailable.
                Column(
                    Modifier
                        .fillMaxSize()
                        .windowInsetsPadding(WindowInsets.safeDrawing)
                        .padding(24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("GABBAR", color = gold, style = MaterialTheme.typography.headlineMedium)
                    Spacer(Modifier.height(24.dp))
                    // Anything other than an unavailable result keeps showing the progress state.
                    val unavailable = appAccessState as? AppAccess.Unavailable
                    if (unavailable == null) {
                        CircularProgressIndicator()
                        Text("Verifying your account…", Modifier.padding(16.dp))
                    } else {
                        // The failure text comes from the access model. Retry runs the check
                        // again, and Sign in again hands off to the model's signInAgain.
                        Text(unavailable.message)
                        Button(
                            onClick = appAccessModel::verify,
                            modifier = Modifier.padding(top = 16.dp),
                            content = retryConnectionLabel,
                        )
                        TextButton(onClick = appAccessModel::signInAgain, content = signInAgainTextButtonLabel)
                    }
                }
            }
        }
    }
}

// The notice of a session that ended on its own. Dismissing it only clears the notice; Log in first
// switches the auth model to "Login" mode, then clears the notice.
@Composable
private fun expiredContent(sessions: SessionRepository, authModel: AuthViewModel, expiryNotice: String?) {
    // Title and Log in label are fixed; the body is the notice text, or empty text if the notice
    // is null.
    AlertDialog(
        onDismissRequest = sessions::dismissExpiryNotice,
        confirmButton = {
            TextButton(onClick = {
                authModel.mode("Login")
                sessions.dismissExpiryNotice()
            }, content = logInLabel)
        },
        title = { Text("Session expired") },
        text = { Text(expiryNotice.orEmpty()) },
    )
}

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
    // Each viewModel call returns the instance kept by the current ViewModelStoreOwner, so these
    // models outlive the key(userId) rebuild in GabbarApp. Per-user resets rely instead on the
    // key(token) and key(userId) blocks around individual screens.
    val spot = viewModel<SpotViewModel>()
    val account = viewModel<AccountViewModel>()
    val auth = viewModel<AuthViewModel>()
    // Why the auth screen was opened; this file sets Generic, Referral or Resume. Kept across
    // configuration changes and passed to the auth route.
    val authReasonState = rememberSaveable { mutableStateOf(AuthEntryReason.Generic) }
    var authReason by authReasonState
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
    // Favorites are collected once here, and the pairs list is handed as watchlist to the search
    // screen, the pair sheet and the tab screens.
    val favorites by favoriteModel.state.collectAsStateWithLifecycle()
    val watchlist = favorites.pairs
    val marketSearch = viewModel<MarketSearchViewModel>()
    // The State object is kept beside the delegate. Callbacks receive accountState and read its
    // latest value when they run, while authState reads the AccountState during composition.
    val accountState = account.state.collectAsStateWithLifecycle()
    val authState by accountState
    // The session, collected here as a value, keys the two state holders, the favorites refresh
    // and the deposit, funding, rewards and forex screens.
    val sessionState by SessionRepository.get(LocalContext.current).session.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val focuses = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    // Design preferences live in the private "gabbar-design" file; remember keeps one
    // SharedPreferences handle for this composition.
    val preferences = remember { context.getSharedPreferences("gabbar-design", Context.MODE_PRIVATE) }
    // Each design setting starts from its stored value on first composition. Afterwards the
    // saveable value wins, including after process restore, and the change callbacks write each
    // new value back, so the two stay in step. With nothing stored, transparency and motion are
    // not reduced and the flowing background is on.
    val reduceTransparencyState = rememberSaveable { mutableStateOf(preferences.getBoolean("reduceTransparency", false)) }
    var reduceTransparency by reduceTransparencyState
    val reduceMotionState = rememberSaveable { mutableStateOf(preferences.getBoolean("reduceMotion", false)) }
    var reduceMotion by reduceMotionState
    // fromStored receives the stored name, or null when none was saved. The change callback stores
    // finish.name under the same key.
    val glassFinishState = rememberSaveable { mutableStateOf(GlassFinish.fromStored(preferences.getString("glassFinish", null))) }
    var glassFinish by glassFinishState
    val glassBackdropState = rememberSaveable { mutableStateOf(GlassBackdrop.fromStored(preferences.getString("glassBackdrop", null))) }
    var glassBackdrop by glassBackdropState
    val flowingBackgroundState = rememberSaveable { mutableStateOf(preferences.getBoolean("flowingBackground", true)) }
    var flowingBackground by flowingBackgroundState
    // One flag serves both the Home screen's hidden toggle and the Assets screen's flagsOn toggle,
    // so flipping it on one tab flips it on the other.
    val hashOpenState = rememberSaveable { mutableStateOf(false) }
    var hashOpen by hashOpenState
    var sidebarOpen by rememberSaveable { mutableStateOf(false) }
    var tab by remember { mutableIntStateOf(0) }
    var search by remember { mutableStateOf(false) }
    // The root tab is kept as its enum name. Tab switches write tab.name through setSelectedTab,
    // or assign rootSaved directly, and rootTab is derived from it on the next recomposition.
    val rootSavedState = rememberSaveable { mutableStateOf("Home") }
    var rootSaved by rootSavedState
    // "Futures" is shown on the Forex tab; unknown stored names fall back to Home.
    val rootTab = if (rootSaved == "Futures") {
        RootTab.Forex
    } else {
        runCatching { RootTab.valueOf(rootSaved) }.getOrDefault(RootTab.Home)
    }
    // The navigator stack is saved with AppNavigator.Saver. The initializer runs only on first
    // composition, so onboarding opens the shell with KYC on the stack, while a restored stack is
    // kept even if onboarding changes.
    val navigator = rememberSaveable(saver = AppNavigator.Saver) {
        AppNavigator(if (onboarding) listOf(AppDestination.Kyc) else emptyList())
    }

    // Holder for per-route saved state, keyed by route or "root" in the content layout. Keying it
    // on userId gives a new holder when the user changes, so screens saved for the previous user
    // are not restored.
    val stateHolder = key(sessionState?.userId) { rememberSaveableStateHolder() }
    // null while no route is open; that is the root state, where the open pair or the tab screen
    // is shown.
    val route = navigator.current?.id
    // The open sheet: "pair-search", "add-funds" or null for none.
    val sheetState = rememberSaveable { mutableStateOf<String?>(null) }
    var sheet by sheetState
    // Symbol of the pair shown on the Trade tab, starting at BTC_USDT; it is also the pairUrl
    // handed to the Trade screen.
    val tradePairSymbolState = rememberSaveable { mutableStateOf("BTC_USDT") }
    var tradePairSymbol by tradePairSymbolState
    // Read by the market-route effect below. An empty value fails the symbol regex there and is
    // skipped.
    var closedMarketSymbol by rememberSaveable { mutableStateOf("") }
    var assetsMenuOpen by remember { mutableStateOf(false) }
    // Cleared each time the design preview flag is switched.
    val recentStack = remember { mutableStateListOf<AppDestination>() }
    val marketsState = model.state.collectAsStateWithLifecycle()
    val markets by marketsState
    val pairState = model.pair.collectAsStateWithLifecycle()
    val selectedMarket by pairState

    // The market route is not kept on the stack: it switches to the Trade tab with the open
    // pair, or else the last well-formed market symbol, or else the current trade symbol.
    LaunchedEffect(route) {
        // Example: with ETH_USDT open, that symbol becomes the trade symbol. With no pair open, a
        // stored "SOL_USDT" matches the regex, while "" or "sol-usdt" do not and leave the current
        // symbol. Clearing the stack sets route back to null, so the restarted effect does
        // nothing.
        if (route == "market") {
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
        // Matches the same link as in GabbarApp, but here it also marks the referral reason, opens
        // the auth route over the shell and closes any sheet. GabbarApp creates this shell with
        // authCallback null, so on that path the effect does nothing.
        if (authCallback?.scheme == "com.brilelia.nativeapp" &&
            authCallback.host == "onboarding" &&
            authCallback.path == "/register"
        ) {
            auth.registrationLink(authCallback.getQueryParameter("ref") ?: "")
            authReason = AuthEntryReason.Referral
            navigator.open(AppDestination.Auth)
            sheet = null
        }
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Calls ensureFresh on first composition, on every root tab change and when the signed-in flag
    // flips.
    LaunchedEffect(rootTab, authState.signedIn) {
        account.ensureFresh()
    }
    // History is loaded on entering its route while signed in, and again when sign-in completes
    // while the route is open. Signed-out visits load nothing here; the same rule holds for
    // activity below.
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
    // Whether the system animator setting allows animations, read again on each resume. When
    // animations are off, motion is handed to the glass host as reduced.
    var animatorEnabled by remember { mutableStateOf(ValueAnimator.areAnimatorsEnabled()) }
    // Counts resumes. Each increment restarts the favorites refresh below and reaches the glass
    // host as its motion revision.
    val resumeRevisionState = remember { mutableIntStateOf(0) }
    var resumeRevision by resumeRevisionState
    val token = sessionState?.token
    // Refreshes favorites on first composition, when the session token changes and after every
    // resume.
    LaunchedEffect(token, resumeRevision) {
        favoriteModel.refresh()
    }

    // True between ON_RESUME and ON_PAUSE.
    var appActive by remember { mutableStateOf(false) }
    DisposableEffect(lifecycleOwner) {
        // When the owner is already resumed, adding the observer replays ON_RESUME at once, so the
        // revision becomes 1 and the animator setting is read again right away.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    animatorEnabled = ValueAnimator.areAnimatorsEnabled()
                    appActive = true
                    resumeRevision += 1
                }
                Lifecycle.Event.ON_PAUSE -> appActive = false
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // Home and Markets keep the market feed running while the app is started and no route is open.
    LaunchedEffect(rootTab, route, lifecycleOwner) {
        if (route == null && listOf(RootTab.Home, RootTab.Markets).contains(rootTab)) {
            // repeatOnLifecycle runs the feed while the owner is at least STARTED, cancels it
            // below that and restarts it on return. Changing the tab or opening a route restarts
            // the whole effect, which cancels the feed.
            lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                model.observeVisibleScreen()
            }
        }
    }
    // Back is handled in priority order: pop the top route, else close the open pair, else return
    // to Home. On Home with nothing open the handler is disabled, so the press falls through to
    // the default back handling. Focus and keyboard are dropped first so no field stays focused on
    // the screen being left.
    BackHandler(enabled = route != null || selectedMarket.market != null || rootTab != RootTab.Home) {
        focuses.clearFocus()
        keyboard?.hide()
        when {
            route != null -> navigator.back()
            selectedMarket.market != null -> model.closePair()
            else -> rootSaved = RootTab.Home.name
        }
    }

    // A separate holder for the root tabs, keyed by tab name in DetailRouteScreen, so each tab
    // keeps its own saved state apart from the routes in stateHolder.
    val rootStateHolder = key(sessionState?.userId) { rememberSaveableStateHolder() }

    // Kept as a State object so AuthenticatedExchangeAppTabContent reads the session when it
    // composes the Trade and Forex tabs.
    val session = SessionRepository.get(context).session.collectAsStateWithLifecycle()
    // The design preview flag: switching it also drops the recent routes.
    val designPreview = rememberSaveable { mutableStateOf(false) }
    // When true, the content layout hides both the header and the dock.
    val hideChrome = remember { mutableStateOf(false) }
    // Dock height in pixels, measured by the dock itself and turned into bottom padding for the
    // page.
    val dockHeight = remember { mutableIntStateOf(0) }
    // Set by the Trade screen's legacy trade toggle.
    val legacyTrade = rememberSaveable { mutableStateOf(false) }
    // Both closures capture this composition's route, which openService uses to decide whether the
    // auth screen's saved state is dropped. They are rebuilt on each recomposition, so the
    // captured route stays current.
    val openService: (String) -> Unit = { service ->
        AuthenticatedExchangeAppOpenService(focuses, keyboard, auth, route, stateHolder, navigator, sheetState, model, rootSavedState, authReasonState, service)
    }
    val navigate: (RootTab) -> Unit = { AuthenticatedExchangeAppNavigate(focuses, keyboard, model, navigator, rootSavedState, it) }
    GabbarTheme {
        // Motion is reduced by the setting or when the system turns animations off.
        AuthenticatedExchangeAppGlassHost(reduceTransparencyState, reduceMotion || !animatorEnabled, resumeRevisionState, glassFinishState, glassBackdropState, flowingBackgroundState) {
            // The content layout draws the header, sheets and dock around the page given in the
            // trailing lambda, which is DetailRouteScreen.
            AuthenticatedExchangeAppContent(
                route, pairState, hideChrome, dockHeight, spot, marketSearch, watchlist, sheetState, model, tradePairSymbolState,
                focuses, keyboard, navigator, rootSavedState, favoriteModel, auth, authReasonState, stateHolder, rootTab, marketsState,
            ) {
                // pairFailed needs both the chart and the order book to have failed; one error
                // alone does not count. status is non-blank only while the pair loads. back looks
                // up the entry under the top one, which becomes current after the pop. For
                // example, a stack of services then fiat gives "services", and a one-entry stack
                // gives null.
                DetailRouteScreen(
                    route = route,
                    tab = rootTab,
                    session = sessionState,
                    notifications = notifications,
                    markets = model,
                    marketRows = markets.rows,
                    search = marketSearch,
                    favoriteSymbols = watchlist,
                    favoritesModel = favoriteModel,
                    pairState = pairState,
                    selectedSymbol = tradePairSymbolState,
                    pairFailed = selectedMarket.chartError != null && selectedMarket.bookError != null,
                    status = if (selectedMarket.loading) "Loading pair" else "",
                    auth = auth,
                    authReason = authReason,
                    account = account,
                    accountState = authState,
                    security = security,
                    kyc = kyc,
                    funding = funding,
                    accountTools = accountTools,
                    content = content,
                    feedback = feedback,
                    recurring = recurring,
                    fiat = fiat,
                    paymentMethods = payments,
                    express = express,
                    p2p = p2p,
                    earn = earn,
                    customerServices = support,
                    forex = forex,
                    convert = convert,
                    glassEnvironment = LocalGlass.current,
                    lightweight = reduceTransparency,
                    lowSpec = reduceMotion,
                    accessibility = designPreview.value,
                    chromeFinish = glassFinish,
                    glassBackdrop = glassBackdrop,
                    cursorLens = flowingBackground,
                    onLightweightChange = { onReduceTransparencyChanged(preferences, reduceTransparencyState, it) },
                    onLowSpecChange = { onReduceMotionChanged(preferences, reduceMotionState, it) },
                    onAccessibilityChange = { onClearingToggleChanged(recentStack, designPreview, it) },
                    onFinishChange = { onGlassFinishChanged(preferences, glassFinishState, it) },
                    onBackdropChange = { onGlassBackdropChanged(preferences, glassBackdropState, it) },
                    onCursorLensChange = { onFlowingBackgroundChanged(preferences, flowingBackgroundState, it) },
                    onSignedIn = { onAuthCompleted(navigator, auth, account) },
                    onHistoryRefresh = { onHistoryReload(account, accountState) },
                    onDepositAuth = { openService("history") },
                    onFundingAuth = { openService("history") },
                    onConvertStart = { openConvertHistory(account, focuses, keyboard, auth, route, stateHolder, navigator, sheetState, model, rootSavedState, authReasonState) },
                    back = { AuthenticatedExchangeAppBackRoute(focuses, keyboard, navigator.stack.dropLast(1).lastOrNull()?.id, model, navigator) },
                    navigate = navigate,
                    openService = openService,
                    openMarket = { AuthenticatedExchangeAppOpenMarket(sheetState, tradePairSymbolState, focuses, keyboard, model, navigator, rootSavedState, it) },
                    tabStateHolder = rootStateHolder,
                ) {
                    // The tab screens get the state objects themselves. The current route becomes
                    // their fallbackService, and accountState is passed twice, as the account and
                    // as its fallback, so the fallback error is the same state's error.
                    AuthenticatedExchangeAppTabContent(
                        rootTab, PreviewFixtures.snapshot, hashOpenState, watchlist, favoriteModel, model, sheetState, tradePairSymbolState,
                        focuses, keyboard, navigator, rootSavedState, auth, authReasonState, route, stateHolder, account, spot, forex,
                        marketsState, accountState, accountState, session, legacyTrade,
                    )
                }
            }
        }
    }
}

private fun AuthenticatedExchangeAppLambda1(state: MutableState<AuthEntryReason>): AuthEntryReason = state.value

private fun AuthenticatedExchangeAppLambda8(state: MutableState<Boolean>): Boolean = state.value

private fun AuthenticatedExchangeAppLambda9(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun AuthenticatedExchangeAppLambda11(state: MutableState<Boolean>): Boolean = state.value

private fun setLegacyTradeOn(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun AuthenticatedExchangeAppLambda14(state: MutableState<GlassFinish>): GlassFinish = state.value

private fun AuthenticatedExchangeAppLambda17(state: MutableState<GlassBackdrop>): GlassBackdrop = state.value

private fun readFlagsOn(state: MutableState<Boolean>): Boolean = state.value

private fun setFlagsOn(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun AuthenticatedExchangeAppLambda23(state: MutableState<Boolean>): Boolean = state.value

private fun setReduceTransparency(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun AuthenticatedExchangeAppLambda26(state: MutableState<Boolean>): Boolean = state.value

private fun setReduceMotion(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun AuthenticatedExchangeAppLambda29(state: MutableIntState): Int = state.intValue

private fun AuthenticatedExchangeAppLambda32(state: MutableState<Boolean>): Boolean = state.value

private fun setClearing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun AuthenticatedExchangeAppLambda2(state: MutableState<AuthEntryReason>, value: AuthEntryReason) {
    state.value = value
}

/**
 * Writes a RootTab name; rootTab is derived from it on the next recomposition.
 */
private fun setSelectedTab(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setNullableString(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setPairSymbol(state: MutableState<String>, value: String) {
    state.value = value
}

private fun AuthenticatedExchangeAppLambda64(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun AuthenticatedExchangeAppLambda35(state: MutableState<String>): String = state.value

private fun AuthenticatedExchangeAppLambda40(state: MutableState<String?>): String? = state.value

private fun AuthenticatedExchangeAppLambda43(state: MutableState<String>): String = state.value

private fun AuthenticatedExchangeAppLambda46(state: MutableState<String>): String = state.value

private fun AuthenticatedExchangeAppLambda49(state: MutableState<Boolean>): Boolean = state.value

private fun setFlowingBackground(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun AuthenticatedExchangeAppLambda60(state: MutableState<Boolean>): Boolean = state.value

private fun AuthenticatedExchangeAppLambda61(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun AuthenticatedExchangeAppLambda63(state: MutableIntState): Int = state.intValue

private fun AuthenticatedExchangeAppLambda67(state: MutableState<Boolean>): Boolean = state.value

private fun AuthenticatedExchangeAppLambda68(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun DisposableEffectScope.AuthenticatedExchangeAppLambda69_0(
    owner: LifecycleOwner,
    context: Context,
    animatorsEnabled: MutableState<Boolean>,
    highTextContrast: MutableState<Boolean>,
    motionRevision: MutableIntState,
): DisposableEffectResult {
    val observer = LifecycleEventObserver { source, event ->
        AuthenticatedExchangeAppLambda69_0_0(context, animatorsEnabled, highTextContrast, motionRevision, source, event)
    }
    owner.lifecycle.addObserver(observer)
    return onDispose {
        owner.lifecycle.removeObserver(observer)
    }
}

// Re-reads the system animation and high-contrast settings each time the host resumes.
private fun AuthenticatedExchangeAppLambda69_0_0(
    context: Context,
    animatorsEnabled: MutableState<Boolean>,
    highTextContrast: MutableState<Boolean>,
    motionRevision: MutableIntState,
    source: LifecycleOwner,
    event: Lifecycle.Event,
) {
    if (event == Lifecycle.Event.ON_RESUME) {
        AuthenticatedExchangeAppLambda61(animatorsEnabled, ValueAnimator.areAnimatorsEnabled())
        AuthenticatedExchangeAppLambda68(
            highTextContrast,
            Settings.Secure.getInt(context.contentResolver, "high_text_contrast_enabled", 0) == 1,
        )
        AuthenticatedExchangeAppLambda64(motionRevision, AuthenticatedExchangeAppLambda63(motionRevision) + 1)
    }
}

/**
 * Passes the symbol to the favorites model's toggle and nothing else.
 */
internal fun AuthenticatedExchangeAppToggleFavorite(
    favoritesModel: FavoritesViewModel,
    symbol: String,
) {
    favoritesModel.toggle(symbol)
}

/**
 * Each root tab switch in this file goes through here. Focus and keyboard are dropped, the open
 * pair is closed and the route stack cleared before the tab name is written, so the new tab shows
 * its root screen. For example, RootTab.Markets sets the saved name to "Markets".
 */
internal fun AuthenticatedExchangeAppNavigate(
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    marketsModel: MarketsViewModel,
    navigator: AppNavigator,
    selectedTab: MutableState<String>,
    tab: RootTab,
) {
    focusManager.clearFocus()
    keyboardController?.hide()
    marketsModel.closePair()
    navigator.clear()
    setSelectedTab(selectedTab, tab.name)
}

/**
 * Opens a service by id, closing any sheet first. "search" and "add-funds" open sheets instead of
 * routes, so the search route of DetailRouteScreen is not reached from here. "spot", "forex" and
 * "assets" switch root tabs. Every other id goes to navigator.open through AppDestination.fromId,
 * after the auth and services cases below.
 */
internal fun AuthenticatedExchangeAppOpenService(
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    authModel: AuthViewModel,
    authEntryRoute: String?,
    authTransitions: SaveableStateHolder,
    navigator: AppNavigator,
    navigationState: MutableState<String?>,
    marketsModel: MarketsViewModel,
    selectedTab: MutableState<String>,
    authEntryReason: MutableState<AuthEntryReason>,
    route: String,
) {
    focusManager.clearFocus()
    keyboardController?.hide()
    setNullableString(navigationState, null)
    if (route == "search") {
        setNullableString(navigationState, "pair-search")
        return
    }
    if (route == "add-funds") {
        setNullableString(navigationState, "add-funds")
        return
    }
    when (route) {
        "spot" -> {
            AuthenticatedExchangeAppNavigate(focusManager, keyboardController, marketsModel, navigator, selectedTab, RootTab.Trade)
            return
        }
        "forex" -> {
            AuthenticatedExchangeAppNavigate(focusManager, keyboardController, marketsModel, navigator, selectedTab, RootTab.Forex)
            return
        }
        "assets" -> {
            AuthenticatedExchangeAppNavigate(focusManager, keyboardController, marketsModel, navigator, selectedTab, RootTab.Assets)
            return
        }
        "auth" -> {
            // An auth journey already under way is reopened with the Resume reason and its screen
            // state intact. Otherwise the auth screen starts in Login mode with the Generic
            // reason. Its saved state is dropped only when auth is not the current route. Both
            // cases go on to navigator.open below.
            if (authJourneyInProgress(authModel.state.value)) {
                setAuthEntryReason(authEntryReason, AuthEntryReason.Resume)
            } else {
                if (authEntryRoute != "auth") authTransitions.removeState("auth")
                authModel.mode("Login")
                setAuthEntryReason(authEntryReason, AuthEntryReason.Generic)
            }
        }
    }
    // Services opens with its saved state dropped when it is not already on the stack; an entry
    // already on the stack keeps its state.
    if (route == "services" && AppDestination.Services !in navigator.stack) {
        authTransitions.removeState("services")
    }
    // For example, openService("fiat") from the root closes any sheet, hits none of the cases
    // above and opens the destination for "fiat".
    navigator.open(AppDestination.fromId(route))
}

/**
 * afterBackRoute is the route that becomes current once the top entry is popped. When that is
 * "market", the open pair is closed before the pop.
 */
internal fun AuthenticatedExchangeAppBackRoute(
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    afterBackRoute: String?,
    marketsModel: MarketsViewModel,
    navigator: AppNavigator,
) {
    focusManager.clearFocus()
    keyboardController?.hide()
    if (afterBackRoute == "market") marketsModel.closePair()
    navigator.back()
}

/**
 * Opening a market clears any sheet, stores the symbol as the trade pair and switches to Trade,
 * which also closes the open pair and clears the stack. For example, "ETH_USDT" leaves the Trade
 * tab on ETH_USDT with no route open.
 */
internal fun AuthenticatedExchangeAppOpenMarket(
    savedPairQuery: MutableState<String?>,
    pairSymbol: MutableState<String>,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    marketsModel: MarketsViewModel,
    navigator: AppNavigator,
    selectedTab: MutableState<String>,
    symbol: String,
) {
    setNullableString(savedPairQuery, null)
    setPairSymbol(pairSymbol, symbol)
    AuthenticatedExchangeAppNavigate(focusManager, keyboardController, marketsModel, navigator, selectedTab, RootTab.Trade)
}

private fun AuthenticatedExchangeAppLambda71_0(
    afterBackRoute: String?,
    marketsModel: MarketsViewModel,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    navigator: AppNavigator,
    pair: State<PairState>,
    selectedTab: MutableState<String>,
) {
    when {
        afterBackRoute != null -> AuthenticatedExchangeAppBackRoute(focusManager, keyboardController, afterBackRoute, marketsModel, navigator)
        pair.value.market != null -> marketsModel.closePair()
        else -> AuthenticatedExchangeAppNavigate(focusManager, keyboardController, marketsModel, navigator, selectedTab, RootTab.Home)
    }
}

/**
 * Reads the state objects during composition, so a change to any of them recomposes the glass host
 * with the new values. motionRevision is the shell's resume counter.
 */
@Composable
private fun AuthenticatedExchangeAppGlassHost(
    reduceTransparency: MutableState<Boolean>,
    reduceMotion: Boolean,
    motionRevision: MutableIntState,
    glassFinish: MutableState<GlassFinish>,
    glassBackdrop: MutableState<GlassBackdrop>,
    flowingBackground: MutableState<Boolean>,
    content: @Composable () -> Unit,
) {
    GlassHost(
        reduceTransparency.value,
        reduceMotion,
        motionRevision.intValue,
        glassFinish.value,
        glassBackdrop.value,
        flowingBackground.value,
        content,
    )
}

/**
 * Picks the page for the current route from a fixed set of ids, and most screens leave through the
 * shell's back lambda. Screens that hold per-session data are wrapped in key(...), so a new token
 * or user gives them fresh remembered state.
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
    authReason: AuthEntryReason,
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
    // The buy route's submit opens the offer's detail in the P2P model when an offer id comes
    // back, then opens p2p. With a null id it only opens p2p.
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
            // The market route is normally swapped for the Trade tab by the shell's route effect.
            // While it is shown, the detail needs an open pair. Trade copies that pair's symbol
            // into the trade symbol before switching tab.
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
            ScreenHeading(title = "Market", onBack = back)
            // Example: while loading with only the chart failed, pairFailed is false and status is
            // "Loading pair", so the bar shows. Once loading ends, status is blank and the message
            // shows.
            if (!pairFailed && status.isNotBlank()) LinearProgressIndicator(Modifier.fillMaxWidth())
            else Text("Pair unavailable. Return to Markets.", color = Muted)
        }
        "settings" -> SettingsScreen(
            lightweight = lightweight,
            lowSpec = lowSpec,
            accessibility = accessibility,
            glassTier = if (glassEnvironment.lightweight) {
                // On a lightweight glass environment the label reads "Lightweight glass
                // (emulator)" unless the tier is Opaque, which shows the tier name. Otherwise the
                // tier name is shown.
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
            reason = authReason,
        )
        "account" -> ConnectedProfileScreen(
            accountState,
            account::refresh,
            { openService("auth") },
            account::signOut,
            back,
            account::saveProfile,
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
            onRefresh = account::activity,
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
            // key(token) rebuilds the deposit screen when the session token changes, dropping
            // input remembered from the previous session.
            ConnectedDepositScreen(
                model = funding,
                onBack = back,
                onOpenAuth = onDepositAuth,
            )
        }
        "withdraw", "transfer" -> key(route, session?.token) {
            // Keyed on route and token, so moving between withdraw and transfer also starts fresh.
            // route!! holds because this branch matched a non-null id.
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
            // Forex as a route is keyed on the user, like the Forex tab.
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
            // Rewards and referral share one screen and model. Keying on route resets it when
            // switching between them, and referral is true only for the referral id.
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
            // Every remaining route id must be in serviceCatalogue, since first throws
            // NoSuchElementException when no entry matches.
            val entry = serviceCatalogue.first { it.id == route }
            ServiceJourneyScreen(entry, onBack = back, onOpen = openService)
        } else if (pairState.value.market != null) {
            // At root with a pair selected, for example from a Markets row, the detail covers the
            // tab. Back here only closes the pair, leaving the tab as it was.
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
            // Each tab's saved state is kept under its own name, so going from Home to Markets and
            // back restores Home's saved values.
            tabStateHolder.SaveableStateProvider(tab.name) { tabContent() }
        }
    }
}

// Settings callbacks: update the in-memory state, then persist the choice.
private fun onReduceTransparencyChanged(
    preferences: SharedPreferences,
    state: MutableState<Boolean>,
    enabled: Boolean,
) {
    // apply() writes the preference asynchronously. The in-memory state is already updated, so the
    // screen does not wait for the write.
    setReduceTransparency(state, enabled)
    preferences.edit().putBoolean("reduceTransparency", enabled).apply()
}

private fun onReduceMotionChanged(
    preferences: SharedPreferences,
    state: MutableState<Boolean>,
    enabled: Boolean,
) {
    setReduceMotion(state, enabled)
    preferences.edit().putBoolean("reduceMotion", enabled).apply()
}

// Toggles the flag and drops every pending entry of the list.
private fun onClearingToggleChanged(
    list: SnapshotStateList<*>,
    state: MutableState<Boolean>,
    enabled: Boolean,
) {
    // The preview flag lives only in saved UI state; unlike the other design settings, it is not
    // written to preferences.
    setClearing(state, enabled)
    list.clear()
}

private fun onGlassFinishChanged(
    preferences: SharedPreferences,
    state: MutableState<GlassFinish>,
    finish: GlassFinish,
) {
    // Finish and backdrop are stored by enum name, which fromStored reads back from the same key
    // on the next start.
    setGlassFinish(state, finish)
    preferences.edit().putString("glassFinish", finish.name).apply()
}

private fun onGlassBackdropChanged(
    preferences: SharedPreferences,
    state: MutableState<GlassBackdrop>,
    backdrop: GlassBackdrop,
) {
    setGlassBackdrop(state, backdrop)
    preferences.edit().putString("glassBackdrop", backdrop.name).apply()
}

private fun onFlowingBackgroundChanged(
    preferences: SharedPreferences,
    state: MutableState<Boolean>,
    enabled: Boolean,
) {
    setFlowingBackground(state, enabled)
    preferences.edit().putBoolean("flowingBackground", enabled).apply()
}

// After authentication, continue to KYC when it is still required, otherwise to the account center.
private fun onAuthCompleted(
    navigator: AppNavigator,
    authModel: AuthViewModel,
    accountModel: AccountViewModel,
) {
    navigator.replace(if (authModel.state.value.needsKyc) AppDestination.Kyc else AppDestination.AccountCenter)
    // The account is refreshed after the navigator has moved on.
    accountModel.refresh()
}

private fun onHistoryReload(accountModel: AccountViewModel, state: State<AccountState>) {
    // Reloads the history of the category currently chosen in the account state, read when the
    // callback runs, with true as the second argument.
    accountModel.history(readAccount(state).historyCategory, true)
}

private fun openHistory(
    accountModel: AccountViewModel,
    manager: FocusManager,
    controller: SoftwareKeyboardController?,
    authModel: AuthViewModel,
    route: String?,
    holder: SaveableStateHolder,
    navigator: AppNavigator,
    state: MutableState<String?>,
    marketsModel: MarketsViewModel,
    marketsState: MutableState<String>,
    extraState: MutableState<AuthEntryReason>,
) {
    AuthenticatedExchangeAppOpenService(manager, controller, authModel, route, holder, navigator, state, marketsModel, marketsState,
        extraState, "history")
    accountModel.history()
}

private fun openHistoryFromShortcut(
    accountModel: AccountViewModel,
    manager: FocusManager,
    controller: SoftwareKeyboardController?,
    authModel: AuthViewModel,
    route: String?,
    holder: SaveableStateHolder,
    navigator: AppNavigator,
    state: MutableState<String?>,
    marketsModel: MarketsViewModel,
    marketsState: MutableState<String>,
    extraState: MutableState<AuthEntryReason>,
) {
    AuthenticatedExchangeAppOpenService(manager, controller, authModel, route, holder, navigator, state, marketsModel, marketsState,
        extraState, "history")
    accountModel.history()
}

// Opens the history screen filtered to conversions.
private fun openConvertHistory(
    accountModel: AccountViewModel,
    manager: FocusManager,
    controller: SoftwareKeyboardController?,
    authModel: AuthViewModel,
    route: String?,
    holder: SaveableStateHolder,
    navigator: AppNavigator,
    state: MutableState<String?>,
    marketsModel: MarketsViewModel,
    marketsState: MutableState<String>,
    extraState: MutableState<AuthEntryReason>,
) {
    // Goes through the "history" service path (sheet closed, history route opened) and then
    // requests the "convert" category from the account model.
    AuthenticatedExchangeAppOpenService(manager, controller, authModel, route, holder, navigator, state, marketsModel, marketsState,
        extraState, "history")
    accountModel.history("convert")
}

// Shows the screen of the selected root tab and wires the callbacks it needs.
// The Trade and Forex screens are keyed on the session so they reset when the user changes.
@Composable
private fun AuthenticatedExchangeAppTabContent(
    tab: RootTab,
    snapshot: PreviewSnapshot?,
    flagsOn: MutableState<Boolean>,
    favorites: List<String>,
    favoritesViewModel: FavoritesViewModel,
    marketsViewModel: MarketsViewModel,
    tradeFuturesTrigger: MutableState<String?>,
    serviceQueryState: MutableState<String>,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    router: AppNavigator,
    selectedRoute: MutableState<String>,
    auth: AuthViewModel,
    authPanel: MutableState<AuthEntryReason>,
    fallbackService: String?,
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
    when (tab) {
        // Hide on Home and the Assets flag share flagsOn. Refresh reloads the account and
        // favorites together. The account error falls back to fallbackAccountState's error, and
        // the shell passes the same state for both.
        RootTab.Home -> HomeScreen(
            state = readMarkets(markets),
            preview = snapshot,
            hidden = readFlagsOn(flagsOn),
            onHide = { setFlagsOn(flagsOn, !readFlagsOn(flagsOn)) },
            favorites = favorites,
            onFavorite = favoritesViewModel::toggle,
            onMarket = { market -> AuthenticatedExchangeAppOpenMarket(tradeFuturesTrigger, serviceQueryState, focusManager, keyboardController, marketsViewModel, router, selectedRoute, market.symbol) },
            onService = { service -> AuthenticatedExchangeAppOpenService(focusManager, keyboardController, auth, fallbackService, saveableStateHolder, router, tradeFuturesTrigger, marketsViewModel, selectedRoute, authPanel, service) },
            onMarkets = { AuthenticatedExchangeAppNavigate(focusManager, keyboardController, marketsViewModel, router, selectedRoute, RootTab.Markets) },
            onMore = { AuthenticatedExchangeAppOpenService(focusManager, keyboardController, auth, fallbackService, saveableStateHolder, router, tradeFuturesTrigger, marketsViewModel, selectedRoute, authPanel, "services") },
            accountTotal = readAccount(account).totalUsd,
            signedIn = readAccount(account).signedIn,
            onTrade = { AuthenticatedExchangeAppNavigate(focusManager, keyboardController, marketsViewModel, router, selectedRoute, RootTab.Trade) },
            onAssets = { AuthenticatedExchangeAppNavigate(focusManager, keyboardController, marketsViewModel, router, selectedRoute, RootTab.Assets) },
            accountLoading = readAccount(account).loading,
            accountError = readAccount(account).error ?: readAccount(fallbackAccountState).error,
            onRefresh = {
                accountViewModel.refresh()
                favoritesViewModel.refresh()
            },
        )

        // Markets shows its own error first and falls back to the account fallback error. The copy
        // changes only the error field. Opening a row selects the pair, which the detail route
        // screen shows over the tabs.
        RootTab.Markets -> MarketsScreen(
            state = readMarkets(markets).copy(error = readMarkets(markets).error ?: readAccount(fallbackAccountState).error),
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

        // Keyed on the session token, so a new session rebuilds the Trade screen. pairUrl is the
        // shared trade symbol state and edits write back into it, so a market opened elsewhere
        // shows here and a change here is seen elsewhere. Deposit opens the account route.
        RootTab.Trade -> key(readExchangeSession(session)?.token) {
            WebSpotScreen(
                spotViewModel = spotViewModel,
                pairUrl = readAppText(serviceQueryState),
                onPairUrlChanged = { setMarketSearch(serviceQueryState, it) },
                onLogin = { AuthenticatedExchangeAppOpenService(focusManager, keyboardController, auth, fallbackService, saveableStateHolder, router, tradeFuturesTrigger, marketsViewModel, selectedRoute, authPanel, "auth") },
                onDeposit = { AuthenticatedExchangeAppOpenService(focusManager, keyboardController, auth, fallbackService, saveableStateHolder, router, tradeFuturesTrigger, marketsViewModel, selectedRoute, authPanel, "account") },
                onRefreshAccount = accountViewModel::refresh,
                onLegacyTradeToggle = { setLegacyTradeOn(legacyTradeOn, it) },
                favorites = favorites,
                onToggleFavorite = favoritesViewModel::toggle,
                onConvert = { AuthenticatedExchangeAppOpenService(focusManager, keyboardController, auth, fallbackService, saveableStateHolder, router, tradeFuturesTrigger, marketsViewModel, selectedRoute, authPanel, "convert") },
                onP2P = { AuthenticatedExchangeAppOpenService(focusManager, keyboardController, auth, fallbackService, saveableStateHolder, router, tradeFuturesTrigger, marketsViewModel, selectedRoute, authPanel, "p2p") },
                onQuickPay = { AuthenticatedExchangeAppOpenService(focusManager, keyboardController, auth, fallbackService, saveableStateHolder, router, tradeFuturesTrigger, marketsViewModel, selectedRoute, authPanel, "services") },
            )
        }

        // Keyed on the user id. authenticated is passed as true, since this content composes only
        // inside the shell, which GabbarApp shows only with a granted session.
        RootTab.Forex -> key(readExchangeSession(session)?.userId) {
            NativeForexScreen(
                viewModel = forexViewModel,
                onBack = { AuthenticatedExchangeAppNavigate(focusManager, keyboardController, marketsViewModel, router, selectedRoute, RootTab.Home) },
                onLogin = { AuthenticatedExchangeAppOpenService(focusManager, keyboardController, auth, fallbackService, saveableStateHolder, router, tradeFuturesTrigger, marketsViewModel, selectedRoute, authPanel, "auth") },
                onConvert = { AuthenticatedExchangeAppOpenService(focusManager, keyboardController, auth, fallbackService, saveableStateHolder, router, tradeFuturesTrigger, marketsViewModel, selectedRoute, authPanel, "convert") },
                authenticated = true,
            )
        }

        // Sign-in and service buttons go through the same openService path as the other tabs, so
        // the auth and sheet cases there apply here too.
        RootTab.Assets -> ConnectedAssetsScreen(
            state = readAccount(account),
            flagsOn = readFlagsOn(flagsOn),
            onToggleFlags = { setFlagsOn(flagsOn, !readFlagsOn(flagsOn)) },
            onRefresh = accountViewModel::refresh,
            onAuth = { AuthenticatedExchangeAppOpenService(focusManager, keyboardController, auth, fallbackService, saveableStateHolder, router, tradeFuturesTrigger, marketsViewModel, selectedRoute, authPanel, "auth") },
            onService = { service -> AuthenticatedExchangeAppOpenService(focusManager, keyboardController, auth, fallbackService, saveableStateHolder, router, tradeFuturesTrigger, marketsViewModel, selectedRoute, authPanel, service) },
        )
    }
}

// Small state read and write helpers used by the GabbarApp and AuthenticatedExchangeApp screens.

private fun readAppAccess(state: State<AppAccess>): AppAccess {
    return state.value
}

private fun readAuthState(state: State<NativeAuthState>): NativeAuthState {
    return state.value
}

private fun readAppSession(state: State<CustomerSession>): CustomerSession {
    return state.value
}

private fun readAppText(state: State<String>): String {
    return state.value
}

private fun setAuthEntryReason(state: MutableState<AuthEntryReason>, reason: AuthEntryReason) {
    state.value = reason
}

private fun readFavorites(state: State<FavoritesState>): FavoritesState {
    return state.value
}

/**
 * Helpers that take a State read its value at call time, so lambdas built during composition see
 * the latest value when they run.
 */
private fun readAccount(state: State<AccountState>): AccountState {
    return state.value
}

private fun readExchangeSession(state: State<CustomerSession?>): CustomerSession? {
    return state.value
}

private fun setGlassFinish(state: MutableState<GlassFinish>, finish: GlassFinish) {
    state.value = finish
}

private fun setGlassBackdrop(state: MutableState<GlassBackdrop>, backdrop: GlassBackdrop) {
    state.value = backdrop
}

private fun setWatchlistPulse(state: MutableIntState, index: Int) {
    state.intValue = index
}

private fun setMarketSearch(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setExchangeSearch(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setAddAssetEntry(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setAddAssetAmount(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readMarkets(state: State<MarketsState>): MarketsState {
    return state.value
}

private fun readPair(state: State<PairState>): PairState {
    return state.value
}

private fun setSelectedIndex(state: MutableIntState, index: Int) {
    state.intValue = index
}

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
    pairSearchFavoritesOnly: MutableState<String>,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    navigator: AppNavigator,
    tabState: MutableState<String>,
    favoritesViewModel: FavoritesViewModel,
    authViewModel: AuthViewModel,
    serviceState: MutableState<AuthEntryReason>,
    serviceStateHolder: SaveableStateHolder,
    selectedTab: RootTab,
    marketsState: State<MarketsState>,
    page: @Composable () -> Unit,
) {
    // glass.lightweight and glass.tier decide below whether the backdrop acts as a haze source.
    val glass = LocalGlass.current
    // A positive IME bottom inset means the software keyboard is up.
    val imeVisible = WindowInsets.ime.getBottom(LocalDensity.current) > 0
    // The dock is only shown on root pages while no overlay or keyboard is up.
    val showDock = activeService == null && pairState.value.market == null && !imeVisible && !hideChrome.value
    // The measured dock height in pixels becomes dp padding; for example, 210 px at density 3.0
    // gives 70 dp. Without the dock the padding is 0, and the page box uses navigationBarsPadding
    // instead.
    val contentBottomPadding = if (showDock) {
        with(LocalDensity.current) { dockHeightPx.intValue.toDp() }
    } else {
        0.dp
    }
    Box(Modifier.fillMaxSize().background(Canvas)) {
        // The backdrop is marked as a haze source only for full glass: not lightweight and not the
        // Opaque tier.
        GabbarGlassBackdrop(
            Modifier.matchParentSize().then(
                if (!glass.lightweight && glass.tier != GlassTier.Opaque) Modifier.hazeSource(glass.source) else Modifier
            )
        )
        // Top and horizontal safe-drawing insets and the IME are padded here. The bottom inset is
        // left to the dock or to the page box.
        Column(
            Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal))
                .imePadding()
        ) {
            // The header shows only at the root with no pair open and chrome visible, and not on
            // Trade or Forex. Its first button passes "search" to openService, which opens the
            // pair-search sheet. The last argument is true only on Home.
            if (activeService == null && pairState.value.market == null && !hideChrome.value &&
                selectedTab !in listOf(RootTab.Trade, RootTab.Forex)
            ) {
                ExchangeHeader(
                    {
                        AuthenticatedExchangeAppOpenService(focusManager, keyboardController, authViewModel, activeService, serviceStateHolder,
                            navigator, activeSheet, marketsViewModel, tabState, serviceState, "search")
                    },
                    {
                        AuthenticatedExchangeAppOpenService(focusManager, keyboardController, authViewModel, activeService, serviceStateHolder,
                            navigator, activeSheet, marketsViewModel, tabState, serviceState, "account-center")
                    },
                    {
                        AuthenticatedExchangeAppOpenService(focusManager, keyboardController, authViewModel, activeService, serviceStateHolder,
                            navigator, activeSheet, marketsViewModel, tabState, serviceState, "support")
                    },
                    {
                        AuthenticatedExchangeAppOpenService(focusManager, keyboardController, authViewModel, activeService, serviceStateHolder,
                            navigator, activeSheet, marketsViewModel, tabState, serviceState, "notifications")
                    },
                    selectedTab == RootTab.Home,
                )
            }
            // The page box fills the remaining height and sits above the dock by its measured
            // height, or above the navigation bar when the dock is hidden. It is capped at 680 dp
            // wide and centered.
            Box(
                Modifier
                    .weight(1f)
                    .padding(bottom = contentBottomPadding)
                    .then(if (!showDock) Modifier.navigationBarsPadding() else Modifier)
                    .widthIn(max = 680.dp)
                    .fillMaxWidth()
                    .align(Alignment.CenterHorizontally)
            ) {
                // Saved state is scoped per route, with "root" for the tab pages, so a route
                // opened again later restores its values unless openService removed them.
                serviceStateHolder.SaveableStateProvider(activeService ?: "root") {
                    page()
                }
            }
        }
        // The overlays come after the column in the Box, so they draw above the page.
        SpotNoticeOverlay(spotViewModel)
        if (activeSheet.value == "pair-search") {
            // Picking a market from the sheet goes through OpenMarket, which closes the sheet,
            // writes the symbol into pairSearchFavoritesOnly (the trade symbol state here) and
            // switches to Trade.
            MarketPairSheet(
                marketSearchViewModel,
                marketsState.value.rows,
                favoritePairs,
                { activeSheet.value = null },
                { market ->
                    AuthenticatedExchangeAppOpenMarket(activeSheet, pairSearchFavoritesOnly, focusManager, keyboardController,
                        marketsViewModel, navigator, tabState, market.symbol)
                },
                favoritesViewModel::toggle,
            )
        }
        if (activeSheet.value == "add-funds") {
            // The chosen destination is opened as a service id; openService closes this sheet
            // first.
            AddFundsSheet(
                { activeSheet.value = null },
                { destination ->
                    AuthenticatedExchangeAppOpenService(focusManager, keyboardController, authViewModel, activeService, serviceStateHolder,
                        navigator, activeSheet, marketsViewModel, tabState, serviceState, destination)
                },
            )
        }
        if (showDock) {
            // onSizeChanged sits before navigationBarsPadding, so the reported height includes the
            // navigation bar padding, and the page's bottom padding covers both.
            RootDock(
                selectedTab,
                { nextTab ->
                    AuthenticatedExchangeAppNavigate(focusManager, keyboardController, marketsViewModel, navigator, tabState, nextTab)
                },
                Modifier
                    .align(Alignment.BottomCenter)
                    .onSizeChanged { size -> dockHeightPx.intValue = size.height }
                    .navigationBarsPadding(),
            )
        }
    }
}
