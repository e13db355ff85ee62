package com.brilelia.nativeapp.ui

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brilelia.nativeapp.data.Market
import com.brilelia.nativeapp.feature.markets.MarketsState
import com.brilelia.nativeapp.ui.design.GabbarTheme
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The home screen draws the market list and its notes with the shared design components. */
@RunWith(AndroidJUnit4::class)
@Config(application = android.app.Application::class) // until GabbarApplication's SDK compiles
class HomeScreenTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun homeShowsMarketsFromItsStateAndFavoritesByStar() {
        val btc = Market("1", "BTC_USDT", "BTC", "USDT", BigDecimal("64250.5"), BigDecimal("-1.5"), "", "", "10")
        val favorited = mutableListOf<String>()
        compose.setContent {
            GabbarTheme {
                HomeScreen(
                    state = MarketsState(rows = listOf(btc), error = "Prices are delayed"),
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
        val list = compose.onNodeWithTag("connected-dashboard")
        list.performScrollToNode(hasText("Prices are delayed"))
        list.performScrollToNode(hasText("64,250.5"))
        compose.onNodeWithText("-1.50%").assertExists()
        compose.onNodeWithContentDescription("Favorite BTC/USDT").performClick()
        assertEquals(listOf("BTC_USDT"), favorited)
    }
}
