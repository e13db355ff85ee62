/*
 * Exercises the markets tab, pair search, favourites and a pair's detail against the exchange
 * returned by ExchangeStub.use(), with one MarketsViewModel per test instance. marketsTab composes
 * either MarketsScreen or MarketDetailScreen, depending on whether the model's pair state holds a
 * market, so selecting a row swaps the same content to its detail and closePair swaps it back.
 * Tests act through semantics nodes and then wait on the view models' state flows, because network
 * answers land asynchronously. The session is cleared before and after each test; only the
 * favourites test signs in.
 */
package com.brilelia.nativeapp.ui

import android.app.Application
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brilelia.nativeapp.core.session.SessionRepository
import com.brilelia.nativeapp.feature.markets.FavoritesViewModel
import com.brilelia.nativeapp.feature.markets.MarketSearchViewModel
import com.brilelia.nativeapp.feature.markets.MarketsViewModel
import com.brilelia.nativeapp.ui.design.GabbarTheme
import com.brilelia.nativeapp.ui.design.number
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The markets tab, pair search, favourites and a market's detail, through their screens and ViewModels. */
@RunWith(AndroidJUnit4::class)
class MarketScreensTest {
    @get:Rule val compose = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val sessions = SessionRepository.get(app)
    /**
     * Built with the test instance, ahead of the view model on the next line; JUnit creates a
     * fresh instance, and so a fresh model, for every test method.
     */
    private val server = ExchangeStub.use()
    private val markets = MarketsViewModel()

    @Before
    fun signedOut() = sessions.clear()

    @After
    fun clear() = sessions.clear()

    /** The Markets tab as the app wires it; an open pair shows its detail over it, as the route screen does. */
    private fun marketsTab(favorites: FavoritesViewModel? = null) = compose.setContent {
        GabbarTheme {
            LaunchedEffect(Unit) { markets.observeVisibleScreen() }
            // With no FavoritesViewModel this effect does nothing, and the saved list below falls
            // back to empty.
            LaunchedEffect(Unit) { favorites?.refresh() }
            val state by markets.state.collectAsStateWithLifecycle()
            val pair by markets.pair.collectAsStateWithLifecycle()
            // orEmpty() makes the saved pairs an empty list when no favourites model is given, so
            // MarketsScreen always gets a list.
            val saved = favorites?.state?.collectAsStateWithLifecycle()?.value?.pairs.orEmpty()
            // The detail replaces the list rather than stacking over it, so list nodes do not
            // exist while a pair is open.
            if (pair.market != null) {
                MarketDetailScreen(pair, markets::closePair, markets::interval, markets::refreshPair, {})
            } else {
                MarketsScreen(
                    state, null, saved, { favorites?.toggle(it) }, markets::select, markets::search, markets::quote,
                    { markets.refresh() }, { markets.refresh(loadMore = true) },
                )
            }
        }
    }

    @Test
    fun marketsPageFilterByQuoteAndTakeLivePrices() {
        marketsTab()
        // The first page holds 20 rows out of 2 pages; the wait after Load more expects 24, so the
        // second page adds 4.
        compose.await { markets.state.value.rows.size == 20 && markets.state.value.totalPages == 2 }
        // Load more sits at the foot of a lazy list and is composed only after being scrolled to.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Load more"))
        compose.onNodeWithText("Load more").performClick()
        compose.await { markets.state.value.rows.size == 24 }
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("INR"))
        compose.onNodeWithText("INR").performClick()
        // updatedAt being set shows an answer for the INR filter has come back, not just that
        // loading stopped.
        compose.await { markets.state.value.run { quote == "INR" && !loading && updatedAt != null } }
        val listed = markets.state.value.rows
        // Checks both which INR pairs are listed and the order the server returns them in.
        assertEquals(listOf("BTC", "ETH", "USDT", "SOL", "XRP", "DOGE"), listed.map { it.base })
        assertTrue(listed.all { it.quote == "INR" })
        // With every INR pair on one page there is no further page to ask for.
        compose.onNodeWithText("Load more").assertDoesNotExist()
        // The server moves its prices every second and sends them on spot:prices.
        compose.await { markets.state.value.rows.any { row -> row.price != listed.first { it.id == row.id }.price } }
    }

    @Test
    fun searchFindsAPairByTextAndBlankTextListsEveryPair() {
        val search = MarketSearchViewModel()
        val opened = mutableListOf<String>()
        compose.setContent { GabbarTheme { MarketSearchScreen(search, emptyList(), emptyList(), {}, { opened += it }, {}) } }
        // As on the markets tab, an empty query first lists 20 rows of 2 pages.
        compose.await { search.state.value.run { rows.size == 20 && totalPages == 2 } }
        compose.onNode(hasSetTextAction()).performTextInput("sol usdt")
        // page == 1 shows the typed query started a fresh first page and did not append to the
        // blank listing.
        compose.await { search.state.value.run { query == "sol usdt" && !loading && page == 1 } }
        assertEquals(listOf("SOL_USDT"), search.state.value.rows.map { it.symbol })
        compose.onNodeWithTag("market-SOL_USDT").performClick()
        assertEquals(listOf("SOL_USDT"), opened)
        // Cleared text lists every pair again, under the pairs opened last.
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.await { search.state.value.run { query.isEmpty() && !loading && rows.size == 20 } }
        // This second opening goes through the row's plain label, not its tag, and appends again,
        // so opened ends up holding the same symbol twice.
        compose.onNodeWithText("SOL/USDT").performClick()
        compose.await { opened.size == 2 }
        assertEquals(listOf("SOL_USDT", "SOL_USDT"), opened)
        // A page asked for while a new search is on its way leaves that search to finish.
        compose.runOnUiThread { search.search("eth"); search.load(more = true) }
        // page staying at 1 once loading ends shows the extra page request did not advance the new
        // search.
        compose.await { search.state.value.run { query == "eth" && !loading && page == 1 } }
    }

    @Test
    fun aFavoriteIsSetFromTheListAndReadBack() {
        val account = server.accounts.open("fav-${UUID.randomUUID()}@example.com", "secret-pass", "Fav")
        sessions.establish(server.accounts.session(account))
        val favorites = FavoritesViewModel(app)
        marketsTab(favorites)
        // The favourites model must have finished its refresh, or the star click could race its
        // first load.
        compose.await { markets.state.value.rows.isNotEmpty() && !favorites.state.value.busy }
        // Index 0 is the first row's star; the next wait expects BTC_USDT, the first listed pair.
        compose.onAllNodesWithContentDescription("Favorite")[0].performClick()
        compose.await { favorites.state.value.pairs == listOf("BTC_USDT") }
        compose.onNodeWithText("Favorites").performClick()
        // Exactly one Vol label means the Favorites filter shows the single saved row and nothing
        // else.
        compose.onAllNodesWithText("Vol ", substring = true).assertCountEquals(1)
        compose.onNodeWithText("SOL").assertDoesNotExist()
        // A second, separate model reads the favourites back from the server, showing the toggle
        // was stored and not only held in the first model's state.
        val again = FavoritesViewModel(app).also { it.refresh() }
        compose.await { again.state.value.pairs == listOf("BTC_USDT") }
    }

    @Test
    fun aMarketOpensWithItsBookAndCandlesForTheChosenInterval() {
        marketsTab()
        compose.await { markets.state.value.rows.isNotEmpty() }
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("SOL"))
        compose.onNodeWithText("SOL").performClick()
        // The detail counts as loaded only once both the order book and the chart are present.
        compose.await { markets.pair.value.run { !loading && book != null && chart != null } }
        assertEquals("SOL_USDT", markets.pair.value.market?.symbol)
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Bid / quantity"))
        // number() formats the first bid the way the book does, so its text must be on screen.
        compose.onNodeWithText(number(markets.pair.value.book!!.bids.first().price)).assertExists()
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("1h"))
        compose.onNodeWithText("1h").performClick()
        compose.await { markets.pair.value.run { interval == "1h" && !loading && chart != null } }
        val times = markets.pair.value.chart!!.candles.map { it.time }
        // More than 100 candles, each exactly 3600 seconds after the one before, shows the 1h
        // interval was applied with no gaps.
        assertTrue(times.size > 100 && times.zipWithNext().all { (a, b) -> b - a == 3_600L })
    }
}
