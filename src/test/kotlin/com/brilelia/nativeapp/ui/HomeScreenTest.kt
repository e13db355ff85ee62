/*
 * Renders HomeScreen under GabbarTheme, fed by a live MarketsViewModel whose rows come from the
 * exchange set up by ExchangeStub.use() before each test. Once rows arrive, the test checks three
 * things about the first row: its change percentage is shown, its star reports the row's symbol
 * through onFavorite, and tapping the row reports the symbol through onMarket. Both callbacks only
 * append to local lists, so the assertions see exactly what the screen passed out, in order.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brilelia.nativeapp.feature.markets.MarketsViewModel
import com.brilelia.nativeapp.ui.design.GabbarTheme
import com.brilelia.nativeapp.ui.design.percent
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The home screen draws the exchange's markets from MarketsViewModel with the shared design components. */
@RunWith(AndroidJUnit4::class)
class HomeScreenTest {
    @get:Rule val compose = createComposeRule()

    @Before
    fun start() {
        ExchangeStub.use()
    }

    @Test
    fun homeShowsTheExchangeMarketsAndFavoritesByStar() {
        val markets = MarketsViewModel()
        // Each list records the argument of every callback, so a double click, a missed click or a
        // wrong symbol shows up as a wrong list and not as a silent pass.
        val favorited = mutableListOf<String>()
        val opened = mutableListOf<String>()
        compose.setContent {
            GabbarTheme {
                // As the app runs it on the Home and Markets tabs.
                LaunchedEffect(Unit) { markets.observeVisibleScreen() }
                val state by markets.state.collectAsStateWithLifecycle()
                HomeScreen(
                    state = state,
                    preview = null,
                    hidden = false,
                    onHide = {},
                    favorites = emptyList(),
                    onFavorite = { favorited += it },
                    onMarket = { opened += it.symbol },
                    onService = {},
                    onMarkets = {},
                    onMore = {},
                )
            }
        }
        // Rows arrive asynchronously; calling first() before this wait would throw on an empty
        // list.
        compose.await { markets.state.value.rows.isNotEmpty() }
        val first = markets.state.value.rows.first()
        // The dashboard composes its rows lazily, so the row has to be scrolled into composition
        // before its text, star or tag can be found.
        compose.onNodeWithTag("connected-dashboard").performScrollToNode(hasTestTag("market-${first.symbol}"))
        // percent() formats the change the same way the screen does, so the text matches the row's
        // own label.
        compose.onNodeWithText(percent(first.change)).assertExists()
        // The star is found by its content description with the row's label, which ties the click
        // to this row and no other.
        compose.onNodeWithContentDescription("Favorite ${first.label}").performClick()
        compose.onNodeWithTag("market-${first.symbol}").performClick()
        assertEquals(listOf(first.symbol), favorited)
        assertEquals(listOf(first.symbol), opened)
    }
}
