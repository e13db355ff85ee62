package com.brilelia.nativeapp.ui

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brilelia.nativeapp.data.ExchangeApi
import com.brilelia.nativeapp.feature.markets.MarketsState
import com.brilelia.nativeapp.ui.design.GabbarTheme
import com.brilelia.nativeapp.ui.design.number
import com.brilelia.nativeapp.ui.design.percent
import com.brilelia.stubs.exchange.ExchangeServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The home screen draws the exchange's markets with the shared design components. */
@RunWith(AndroidJUnit4::class)
@Config(application = android.app.Application::class) // until GabbarApplication's SDK compiles
class HomeScreenTest {
    @get:Rule val compose = createComposeRule()
    private val server = ExchangeServer()

    @Before
    fun start() {
        System.setProperty("brilelia.hosts", server.start())
    }

    @After
    fun stop() {
        server.close()
        System.clearProperty("brilelia.hosts")
    }

    @Test
    fun homeShowsTheExchangeMarketsAndFavoritesByStar() {
        val page = runBlocking { ExchangeApi().markets() }
        val first = page.rows.first()
        val favorited = mutableListOf<String>()
        compose.setContent {
            GabbarTheme {
                HomeScreen(
                    state = MarketsState(rows = page.rows, page = page.page, totalPages = page.totalPages),
                    preview = null,
                    hidden = false,
                    onHide = {},
                    favorites = emptyList(),
                    onFavorite = { favorited += it },
                    onMarket = {},
                    onService = {},
                    onMarkets = {},
                    onMore = {},
                )
            }
        }
        compose.onNodeWithTag("connected-dashboard").performScrollToNode(hasText(number(first.price)))
        compose.onNodeWithTag("market-${first.symbol}").assertExists()
        compose.onNodeWithText(percent(first.change)).assertExists()
        compose.onNodeWithContentDescription("Favorite ${first.label}").performClick()
        assertEquals(listOf(first.symbol), favorited)
    }
}
