package com.brilelia.nativeapp.ui

import android.animation.ValueAnimator
import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.brilelia.nativeapp.data.Market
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
import com.brilelia.nativeapp.ui.design.GlassBackdrop
import com.brilelia.nativeapp.ui.design.GlassFinish
import com.brilelia.nativeapp.ui.design.GlassHost

private fun AuthenticatedExchangeAppLambda1(state: MutableState<AuthEntryReason>): AuthEntryReason = state.value

private fun AuthenticatedExchangeAppLambda8(state: MutableState<Boolean>): Boolean = state.value

private fun AuthenticatedExchangeAppLambda9(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun AuthenticatedExchangeAppLambda11(state: MutableState<Boolean>): Boolean = state.value

private fun AuthenticatedExchangeAppLambda12(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun AuthenticatedExchangeAppLambda14(state: MutableState<GlassFinish>): GlassFinish = state.value

private fun AuthenticatedExchangeAppLambda17(state: MutableState<GlassBackdrop>): GlassBackdrop = state.value

private fun AuthenticatedExchangeAppLambda20(state: MutableState<Boolean>): Boolean = state.value

private fun AuthenticatedExchangeAppLambda21(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun AuthenticatedExchangeAppLambda23(state: MutableState<Boolean>): Boolean = state.value

private fun AuthenticatedExchangeAppLambda24(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun AuthenticatedExchangeAppLambda26(state: MutableState<Boolean>): Boolean = state.value

private fun AuthenticatedExchangeAppLambda27(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun AuthenticatedExchangeAppLambda29(state: MutableIntState): Int = state.intValue

private fun AuthenticatedExchangeAppLambda32(state: MutableState<Boolean>): Boolean = state.value

private fun AuthenticatedExchangeAppLambda33(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun AuthenticatedExchangeAppLambda35(state: MutableState<String>): String = state.value

private fun AuthenticatedExchangeAppLambda40(state: MutableState<String?>): String? = state.value

private fun AuthenticatedExchangeAppLambda43(state: MutableState<String>): String = state.value

private fun AuthenticatedExchangeAppLambda46(state: MutableState<String>): String = state.value

private fun AuthenticatedExchangeAppLambda49(state: MutableState<Boolean>): Boolean = state.value

private fun AuthenticatedExchangeAppLambda50(state: MutableState<Boolean>, value: Boolean) {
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
    // The observer is tied to this effect and removed in onDispose, so it cannot keep writing into
    // the state after the effect leaves the composition or the owner changes.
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
    // Settings are re-read only on ON_RESUME, so a change made in system settings while the app
    // was in the background is picked up on return.
    if (event == Lifecycle.Event.ON_RESUME) {
        AuthenticatedExchangeAppLambda61(animatorsEnabled, ValueAnimator.areAnimatorsEnabled())
        AuthenticatedExchangeAppLambda68(
            highTextContrast,
            Settings.Secure.getInt(context.contentResolver, "high_text_contrast_enabled", 0) == 1,
        )
        // The revision is bumped on every resume, even when neither setting changed, so GlassHost
        // always receives a new value. For example, 3 becomes 4. Past Int.MAX_VALUE the addition
        // wraps to a negative number, which still differs from the previous value.
        AuthenticatedExchangeAppLambda64(motionRevision, AuthenticatedExchangeAppLambda63(motionRevision) + 1)
    }
}

/**
 * Favoriting goes through the view model, which owns the list. No navigation or focus change
 * happens here.
 */
private fun AuthenticatedExchangeAppToggleFavorite(
    favoritesModel: FavoritesViewModel,
    symbol: String,
) {
    favoritesModel.toggle(symbol)
}

/**
 * This is the single path for switching root tabs. It closes any open pair and empties the
 * navigator before selecting the tab by its name.
 */
private fun AuthenticatedExchangeAppNavigate(
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    marketsModel: MarketsViewModel,
    navigator: AppNavigator,
    selectedTab: MutableState<String>,
    tab: RootTab,
) {
    // Focus and the keyboard are cleared before the screen changes, so no text field keeps input
    // after it leaves view.
    focusManager.clearFocus()
    keyboardController?.hide()
    marketsModel.closePair()
    // The stack is cleared before the tab is set, so the new tab is shown with no destination
    // stacked over it.
    navigator.clear()
    AuthenticatedExchangeAppLambda36(selectedTab, tab.name)
}

/**
 * This routes a service id to an overlay, a root tab or a stacked destination, in that order of
 * checks.
 */
private fun AuthenticatedExchangeAppOpenService(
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
    // Any pending overlay is cleared first, so opening a full destination never leaves an earlier
    // overlay queued.
    AuthenticatedExchangeAppLambda41(navigationState, null)
    // Search and add-funds are shown as overlays through navigationState. They return before
    // touching the navigator, so its stack is left as it was.
    if (route == "search") {
        AuthenticatedExchangeAppLambda41(navigationState, "pair-search")
        return
    }
    if (route == "add-funds") {
        AuthenticatedExchangeAppLambda41(navigationState, "add-funds")
        return
    }
    // Spot, forex and assets switch root tabs instead of pushing a destination. Each one returns
    // so navigator.open is not also called.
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
            // An auth journey already underway is resumed untouched. Otherwise the flow restarts
            // in Login mode and still falls through to navigator.open below.
            if (authJourneyInProgress(authModel.state.value)) {
                AuthenticatedExchangeAppLambda2(authEntryReason, AuthEntryReason.Resume)
            } else {
                // Saved auth state is dropped unless the entry route is already "auth", so a fresh
                // entry does not restore stale form state.
                if (authEntryRoute != "auth") authTransitions.removeState("auth")
                authModel.mode("Login")
                AuthenticatedExchangeAppLambda2(authEntryReason, AuthEntryReason.Generic)
            }
        }
    }
    // Saved services state is discarded only when Services is not already on the stack. Reopening
    // an existing entry keeps its state, while a new one starts clean.
    if (route == "services" && AppDestination.Services !in navigator.stack) {
        authTransitions.removeState("services")
    }
    // Every route not handled above, including "auth" and "services", reaches this open call.
    navigator.open(AppDestination.fromId(route))
}

private fun AuthenticatedExchangeAppBackRoute(
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    afterBackRoute: String?,
    marketsModel: MarketsViewModel,
    navigator: AppNavigator,
) {
    focusManager.clearFocus()
    keyboardController?.hide()
    // Leaving back to the market route also closes the open pair, so the market screen is not
    // shown with a stale pair selected.
    if (afterBackRoute == "market") marketsModel.closePair()
    navigator.back()
}

private fun AuthenticatedExchangeAppOpenMarket(
    savedPairQuery: MutableState<String?>,
    pairSymbol: MutableState<String>,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    marketsModel: MarketsViewModel,
    navigator: AppNavigator,
    selectedTab: MutableState<String>,
    market: Market,
) {
    // The saved query is cleared and the symbol stored before the tab switch. Navigate closes any
    // open pair, but it does not reset pairSymbol.
    AuthenticatedExchangeAppLambda41(savedPairQuery, null)
    AuthenticatedExchangeAppLambda44(pairSymbol, market.symbol)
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
    // Back is resolved in priority order: a pending back route first, then an open pair, and
    // finally a return to Home.
    when {
        afterBackRoute != null -> AuthenticatedExchangeAppBackRoute(focusManager, keyboardController, afterBackRoute, marketsModel, navigator)
        pair.value.market != null -> marketsModel.closePair()
        else -> AuthenticatedExchangeAppNavigate(focusManager, keyboardController, marketsModel, navigator, selectedTab, RootTab.Home)
    }
}

@Composable
private fun AuthenticatedExchangeAppLambda72(
    disclosureOpen: MutableState<Boolean>,
    filtersOpen: MutableState<Boolean>,
    focusBlurTransition: MutableState<Boolean>,
    hasLayeredSurface: MutableState<Boolean>,
    motionRevision: MutableIntState,
    glassFinish: MutableState<GlassFinish>,
    glassBackdrop: MutableState<GlassBackdrop>,
    glassTintTransition: MutableState<Boolean>,
    afterBackRoute: String?,
    pair: State<PairState>,
    authEntryRoute: MutableState<String?>,
    authTransitionVersion: MutableIntState,
    pairModel: SpotViewModel,
    pairSearchModel: MarketSearchViewModel,
    pairSearchResults: List<Market>,
    savedPairQuery: MutableState<String>,
    marketsModel: MarketsViewModel,
    pairSymbol: MutableState<String>,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    navigator: AppNavigator,
    exitDisclosed: MutableState<Boolean>,
    favoritesModel: FavoritesViewModel,
    authModel: AuthViewModel,
    authTransitionKey: MutableState<String?>,
    authTransitions: SaveableStateHolder,
    currentTab: RootTab,
    notificationsModel: NotificationsViewModel,
    disclosurePreferences: SharedPreferences,
    pendingNavigation: MutableState<String?>,
    accountModel: AccountViewModel,
    accountState: State<*>,
    securityModel: SecurityViewModel,
    kycModel: KycViewModel,
    fundingModel: FundingViewModel,
    accountToolsModel: AccountToolsViewModel,
    contentModel: ContentViewModel,
    feedbackModel: FeedbackViewModel,
    recurringModel: RecurringViewModel,
    fiatModel: FiatViewModel,
    paymentMethodsModel: PaymentMethodsViewModel,
    expressModel: ExpressViewModel,
    p2pModel: P2pViewModel,
    earnModel: EarnViewModel,
    customerServicesModel: CustomerServicesViewModel,
    forexModel: ForexViewModel,
    convertModel: ConvertViewModel,
    nestedStateHolder: SaveableStateHolder,
    marketExperienceState: State<MarketExperienceState>,
    savedSpotSearch: MutableState<String?>,
    fundAsset: MutableState<Asset?>,
    recentPairs: SnapshotStateList<PairReference>,
    recentPairCache: State<RecentReferenceCache>,
    previewSnapshot: PreviewSnapshot,
    transferAsset: MutableState<Asset?>,
    fundMarkets: State<List<Market>>,
) {
    // Blur applies while either the disclosure or the filters panel is open.
    val blurActive = disclosureOpen.value || filtersOpen.value
    // Motion is reduced while the focus-blur transition is on, or when no layered surface is
    // present.
    val reduceMotion = focusBlurTransition.value || !hasLayeredSurface.value
    // motionRevision is passed so GlassHost sees a changed value after each resume, even when the
    // other arguments are unchanged.
    GlassHost(
        blurActive,
        reduceMotion,
        motionRevision.intValue,
        glassFinish.value,
        glassBackdrop.value,
        glassTintTransition.value,
    ) {
        AuthenticatedExchangeAppLambda72_0(
            afterBackRoute,
            pair,
            authEntryRoute,
            authTransitionVersion,
            pairModel,
            pairSearchModel,
            pairSearchResults,
            savedPairQuery,
            marketsModel,
            pairSymbol,
            focusManager,
            keyboardController,
            navigator,
            exitDisclosed,
            favoritesModel,
            authModel,
            authTransitionKey,
            authTransitions,
            currentTab,
            notificationsModel,
            disclosureOpen,
            disclosurePreferences,
            focusBlurTransition,
            pendingNavigation,
            glassFinish,
            glassBackdrop,
            glassTintTransition,
            accountModel,
            accountState,
            securityModel,
            kycModel,
            fundingModel,
            accountToolsModel,
            contentModel,
            feedbackModel,
            recurringModel,
            fiatModel,
            paymentMethodsModel,
            expressModel,
            p2pModel,
            earnModel,
            customerServicesModel,
            forexModel,
            convertModel,
            nestedStateHolder,
            marketExperienceState,
            savedSpotSearch,
            fundAsset,
            recentPairs,
            recentPairCache,
            previewSnapshot,
            transferAsset,
            fundMarkets,
        )
    }
}
