/*
 * Drives the spot trading screen under Robolectric against an in-process exchange stub, and checks
 * each outcome in two places: the stub's wallet and the view model's state. Each test opens a
 * fresh account holding 1000 USDT with a signed-in session, then calls show. show composes the
 * screen and creates the model that state, openOrders and ready read, so it must run before any of
 * them. order fills and confirms the form, and the tests then poll with until until the stub's
 * answers reach the state.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brilelia.nativeapp.core.session.SessionRepository
import com.brilelia.nativeapp.feature.spot.SpotServerClock
import com.brilelia.nativeapp.feature.spot.SpotViewModel
import com.brilelia.nativeapp.feature.spot.money
import com.brilelia.nativeapp.feature.spot.rows
import com.brilelia.nativeapp.feature.spot.spotSubmissionBlock
import com.brilelia.nativeapp.ui.design.GabbarTheme
import com.brilelia.nativeapp.ui.design.number
import com.brilelia.stubs.exchange.Accounts
import java.math.BigDecimal
import java.util.UUID
import java.math.RoundingMode
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Spot orders placed and cancelled from the Trade tab's screen against the exchange replacement. */
@RunWith(AndroidJUnit4::class)
// The application until GabbarApplication's SDK compiles; a screen tall enough for the form and book.
@Config(application = android.app.Application::class, qualifiers = "w400dp-h900dp")
class WebSpotScreenTest {
    /**
     * Every test composes the screen through this rule, inside show.
     */
    @get:Rule val compose = createComposeRule()
    /**
     * The stub's accounts, wallet, markets and spot parts are seeded and read directly by the
     * tests.
     */
    private val server = ExchangeStub.use()
    /**
     * Shared session store: start fills it and stop clears it, so each test begins from its own
     * sign-in.
     */
    private val sessions = SessionRepository.get(ApplicationProvider.getApplicationContext())
    /**
     * Assigned only inside show's composition; reading state before show throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var model: SpotViewModel
    /**
     * Opened per test with a random email, so accounts never collide between tests.
     */
    private lateinit var account: Accounts.Account
    /**
     * Re-reads account.id on each use, so it is valid only after start has run.
     */
    private val user get() = account.id

    @Before
    fun start() {
        // Every balance assertion below compares against the 1000 USDT credited here.
        account = server.accounts.open("trader-${UUID.randomUUID()}@example.com", "a-long-password", "Trader")
        sessions.establish(server.accounts.session(account))
        server.wallet.credit(user, "USDT", BigDecimal("1000"))
    }

    /**
     * The screen gets the pair "BTC_USDT", no-op callbacks and an empty list; only the model and
     * the pair matter to these tests.
     */
    private fun show() = compose.setContent {
        model = viewModel()
        GabbarTheme { WebSpotScreen(model, "BTC_USDT", {}, {}, {}, {}, {}, emptyList(), {}, {}, {}, {}) }
    }

    @After
    fun stop() {
        // Clearing the session keeps a signed-in user from leaking into the next test.
        sessions.clear()
    }

    /**
     * Waits for [condition] with the device clock kept in step with real time, as the submission
     * check measures the book's age on it against the server's.
     */
    private fun until(condition: () -> Boolean) = compose.await(20_000, condition)

    /** Scrolls the screen to [text], retried until it shows, as the state can lead the screen's next composition. */
    private fun scrollTo(text: String) = until { runCatching { compose.onNodeWithTag("spot-screen").performScrollToNode(hasText(text)) }.isSuccess }

    /**
     * A getter, not a snapshot, so each poll inside until sees the latest state.
     */
    private val state get() = model.state.value

    /**
     * A null orders object or a missing "activeOrders" array gives an empty list, so a wait for
     * one order also covers a read that has not arrived yet.
     */
    private fun openOrders() = state.orders?.optJSONArray("activeOrders")?.rows().orEmpty()

    /** Waits until the code's own submission check lets an order through. */
    private fun ready() = until { state.declarationRequired == false && spotSubmissionBlock(state, SpotServerClock.now()) == null }

    /** A limit price a tenth under the market, so the order rests. */
    private fun restingPrice() = BigDecimal(server.markets.market(pair = "BTC_USDT").price * 0.9).setScale(2, RoundingMode.DOWN)

    /** Fills the form, waits for the fee preview and confirms (after [beforeConfirm]). */
    private fun order(price: String?, amount: String, beforeConfirm: () -> Unit = {}) {
        // A null price means a market order: only the total field is filled, so order(null, "100")
        // spends 100 USDT rather than buying 100 BTC.
        price?.let { compose.onNodeWithTag("spot-price").performTextInput(it) }
        compose.onNodeWithTag(if (price == null) "spot-total" else "spot-amount").performTextInput(amount)
        compose.onNodeWithTag("spot-submit").performClick()
        // The confirm button enables once the fee preview is in; clicking it earlier would do
        // nothing.
        until { compose.onAllNodes(hasTestTag("spot-confirm") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // The submission check is awaited again after the preview, since a stale book can still
        // block the send.
        ready()
        // The hook runs after every check and just before the click, so anything it changes hits
        // the order as it is sent.
        beforeConfirm()
        compose.onNodeWithTag("spot-confirm").performClick()
    }

    @Test
    fun firstTradeAnswersThenLimitAndMarketBuysMoveTheBalances() {
        show()
        // A new account has no declaration, so the screen first asks for one.
        until { state.declarationRequired == true }
        compose.onNodeWithText("Answer first-trade questions").performClick()
        compose.onNodeWithText("Under 1 year").performClick()
        compose.onNodeWithText("Long-term investment").performClick()
        compose.onNodeWithText("My answers are accurate.").performClick()
        compose.onNodeWithText("I understand crypto prices are volatile and I may lose money.").performClick()
        // Save must be enabled once every required answer and both acknowledgements are ticked.
        compose.onNodeWithText("Save answers").assertIsEnabled().performClick()
        ready()
        // The stub stores declarations by user id; the chosen purpose must arrive there.
        assertEquals("Long-term investment", server.spot.declarations[user]?.optString("purpose"))

        val price = restingPrice()
        order(price.toPlainString(), "0.001")
        until { openOrders().size == 1 }
        // The limit buy holds price times amount: for example, 27000.00 × 0.001 holds 27.00 USDT
        // and leaves 973.00.
        val held = price.multiply(BigDecimal("0.001"))
        // compareTo ignores scale, so 973.000 matches 973.00 where equals would not.
        assertEquals(0, BigDecimal("1000").subtract(held).compareTo(server.wallet.balance(user, "USDT")))
        scrollTo("Cancel order")
        // toBalance is the USDT side of the pair; the screen's figure trails the wallet, so it is
        // polled.
        until { state.balances?.money("toBalance")?.compareTo(BigDecimal("1000").subtract(held)) == 0 }

        ready()
        // The order-type tabs sit at the top of the screen.
        compose.onNodeWithTag("spot-screen").performScrollToIndex(0)
        compose.onNodeWithText("Market").performClick()
        order(null, "100")
        // A positive fromBalance means bought BTC has reached the screen.
        until { state.balances?.money("fromBalance")?.signum() == 1 }
        val bought = server.wallet.balance(user, "BTC")
        assertEquals(0, bought.compareTo(state.balances!!.money("fromBalance")))
        val usdt = server.wallet.balance(user, "USDT")
        // The market buy spends beyond the amount already held, so USDT drops strictly below 1000
        // minus held.
        assertTrue(usdt < BigDecimal("1000").subtract(held))
        // The label shows the wallet's USDT, formatted with the same number function the screen
        // uses.
        compose.onNodeWithTag("spot-available").assertTextEquals("Available ${number(usdt)} USDT")
        // The market order does not rest, and the earlier limit order stays open.
        assertEquals(1, openOrders().size)
        // The orders read that brings the fill may land after the balances.
        scrollTo("Recent fills")
    }

    @Test
    fun theChartPageShowsTheChosenIntervalAndZooms() {
        show()
        // The chart button is used only once candles have loaded.
        until { state.chart?.candles?.isNotEmpty() == true }
        compose.onNodeWithContentDescription("Open chart").performClick()
        compose.onNodeWithText("More").performClick()
        compose.onNodeWithText("1h").performClick()
        until { state.interval == "1h" && state.chart?.candles?.isNotEmpty() == true }
        compose.onNodeWithText("BTC/USDT · 1h").assertExists()
        // The default view shows 64 bars; substring matching allows more text in the description.
        compose.onNodeWithTag("spot-chart-plot").assert(hasContentDescription("Candlestick chart, 64 bars", substring = true))
        compose.onNodeWithContentDescription("Zoom in").performClick()
        // One zoom step halves the bars shown, from 64 to 32.
        compose.onNodeWithTag("spot-chart-plot").assert(hasContentDescription("Candlestick chart, 32 bars", substring = true))
    }

    @Test
    fun cancellingAnOpenOrderGivesTheHeldFundsBack() {
        // Any stored declaration, even an empty object, lets ready see declarationRequired as
        // false and skip the questionnaire.
        server.spot.declarations[user] = JSONObject()
        show()
        ready()
        order(restingPrice().toPlainString(), "0.002")
        until { openOrders().size == 1 }
        scrollTo("Cancel order")
        compose.onNodeWithText("Cancel order").performClick()
        // The null check matters because openOrders is also empty before any orders read.
        until { state.orders != null && openOrders().isEmpty() }
        // The cancel releases the whole hold, so the wallet is back at exactly 1000.
        assertEquals(0, BigDecimal("1000").compareTo(server.wallet.balance(user, "USDT")))
        until { state.balances?.money("toBalance")?.compareTo(BigDecimal("1000")) == 0 }
    }

    @Test
    fun anOrderSentAfterTheSessionEndedSignsTheScreenOut() {
        // Declared up front, as in the cancel test.
        server.spot.declarations[user] = JSONObject()
        show()
        ready()
        // Revoking inside the hook lets the form pass its checks while the send itself carries an
        // ended session.
        order(restingPrice().toPlainString(), "0.001") { server.accounts.revoke(account) }
        // "Session expired. Login to Trade." shows only until the guest socket's join clears it.
        until { !state.signedIn && sessions.session.value == null && state.pending == null }
        // The refused order held nothing.
        assertEquals(0, BigDecimal("1000").compareTo(server.wallet.balance(user, "USDT")))
        compose.onNodeWithText("Log in to trade").assertExists()
    }

    @Test
    fun anOrderWithoutAnAmountIsRefusedBeforeItIsSent() {
        server.spot.declarations[user] = JSONObject()
        show()
        ready()
        compose.onNodeWithTag("spot-price").performTextInput(restingPrice().toPlainString())
        compose.onNodeWithTag("spot-submit").performClick()
        // An empty amount is caught on the device with this message.
        until { state.message == "Enter a valid amount" }
        compose.onNodeWithTag("spot-message").assertExists()
        // No pending order means nothing was sent.
        assertEquals(null, state.pending)
        assertEquals(0, BigDecimal("1000").compareTo(server.wallet.balance(user, "USDT")))
    }
}
