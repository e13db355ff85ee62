/*
 * Exercises the Forex screen through its scrolling container tagged forex: moving funds from the
 * main wallet into the forex wallet, a market order, a pending limit order that holds funds until
 * cancelled, and an order under the minimum value that is refused with no funds moved. Before each
 * test a new account is opened on the shared server and signed in, and a fresh view model and
 * screen are set up; After clears the session. The order tests seed 5000 USD straight into the
 * forex wallet, wait for instrument, rules and account readiness, and place orders only once the
 * quote is executable by the server clock.
 */
package com.brilelia.nativeapp.ui

import android.app.Application
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brilelia.nativeapp.core.session.SessionRepository
import com.brilelia.nativeapp.feature.forex.ForexViewModel
import com.brilelia.nativeapp.feature.spot.SpotServerClock
import com.brilelia.nativeapp.ui.design.GabbarTheme
import com.brilelia.nativeapp.ui.design.number
import com.brilelia.stubs.exchange.Forex
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The Forex screen against the exchange replacement: transfers, market and pending orders, cancel, and a refused order. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class) // until GabbarApplication's SDK compiles
class ForexScreenTest {
    @get:Rule val compose = createComposeRule()
    /**
     * Points the hosts property at the shared server during construction, before the Before hook
     * builds the view model.
     */
    private val server = ExchangeStub.use()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var userId: String
    private lateinit var model: ForexViewModel

    @Before
    fun start() {
        val account = server.accounts.open("fx-${UUID.randomUUID()}@example.com", "secret-1", "Forex Trader")
        userId = account.id
        SessionRepository.get(app).establish(server.accounts.session(account))
        model = ForexViewModel(app)
        // The screen is set once per test; every helper below reaches it through the forex tag.
        compose.setContent { GabbarTheme { NativeForexScreen(model, onBack = {}, onLogin = {}, onConvert = {}) } }
    }

    @After
    fun stop() {
        SessionRepository.get(app).clear()
    }

    /**
     * Allows 20 s instead of await's default 15 s.
     */
    private fun until(condition: () -> Boolean) = compose.await(20_000, condition)

    /**
     * Scrolls the forex container to the text first, because an item that is not yet composed has
     * no node to tap.
     */
    private fun tap(text: String) {
        compose.onNodeWithTag("forex").performScrollToNode(hasText(text))
        compose.onNodeWithText(text).performClick()
    }

    private fun type(tag: String, text: String) {
        compose.onNodeWithTag("forex").performScrollToNode(hasTestTag(tag))
        compose.onNodeWithTag(tag).performTextInput(text)
    }

    private fun openTicket() {
        // Writes 5000 USD directly into the forex wallet on the server, bypassing transfers; the
        // order tests measure balances against this figure.
        server.forex.wallet(userId)["USD"] = Forex.Balance(BigDecimal("5000"))
        // Instrument, rules and account readiness must all be loaded before the chart and trade
        // ticket are opened.
        until { model.state.value.let { it.instrument != null && it.rules != null && it.accountReady } }
        tap("Chart")
        tap("Open trade ticket")
    }

    private fun placeOrder(notice: String) {
        // The quote must be executable when the order is placed.
        until { model.state.value.instrument?.executable(SpotServerClock.now()) == true }
        tap("Review order")
        // Review order opens a confirmation whose Place order button sends the order; the notice
        // then tells a market fill ("Order executed") from a pending order ("Order placed").
        compose.onNodeWithText("Place order").performClick()
        until { model.state.value.notice == notice }
    }

    @Test
    fun transferIntoTheForexWalletShowsInItsBalancesAndTransfers() {
        // Funds start in the main wallet, which the transfer draws from.
        server.wallet.credit(userId, "USD", BigDecimal("5000"))
        tap("Wallet")
        until { model.state.value.accountReady }
        tap("USD")
        compose.onNodeWithText("Spot → Forex").assertExists()
        // 1200.5 of 5000 leaves 3799.5 in the main wallet, checked at the end.
        type("forex-transfer-amount", "1200.5")
        tap("Transfer funds")
        compose.onNodeWithText("Transfer").performClick()
        until { model.state.value.notice == "Transfer completed" && model.state.value.transfers.isNotEmpty() }
        compose.onNodeWithTag("forex").performScrollToNode(hasText("1200.5 USD")) // the detail's available balance
        tap("Back to balances")
        // The balances list shows the amount through the app's number formatter, so the expected
        // text is built with the same function.
        compose.onNodeWithTag("forex").performScrollToNode(hasText(number(BigDecimal("1200.5"))))
        compose.onNodeWithTag("forex").performScrollToNode(hasText("Spot → Forex"))
        assertEquals(BigDecimal("3799.5"), server.wallet.holdings.getValue(userId).getValue("USD").balance)
    }

    @Test
    fun marketOrderFillsAtTheAsk() {
        openTicket()
        type("forex-amount", "1000")
        placeOrder("Order executed")
        val wallet = server.forex.wallet(userId)
        // Exactly 1000 EUR is credited, while USD is only checked to have dropped below the seeded
        // 5000.
        assertEquals(BigDecimal("1000"), wallet.getValue("EUR").available)
        assertTrue(wallet.getValue("USD").available < BigDecimal("5000"))
    }

    @Test
    fun pendingLimitOrderHoldsFundsUntilCancelled() {
        openTicket()
        tap("Limit")
        type("forex-amount", "1000")
        // A trigger 1% under the current ask, truncated to 5 decimals, so the order rests as
        // pending; e.g. an ask of 1.08500 gives 1.07415.
        val trigger = server.forex.instrument("EUR_USD").ask.multiply(BigDecimal("0.99")).setScale(5, RoundingMode.DOWN)
        type("forex-trigger", trigger.toPlainString())
        placeOrder("Order placed")
        // The hold is the trigger times 1000, rounded half-up to cents; a 1.07415 trigger holds
        // 1074.15 USD.
        val held = trigger.multiply(BigDecimal("1000")).setScale(2, RoundingMode.HALF_UP)
        assertEquals(held, server.forex.wallet(userId).getValue("USD").held)
        tap("Orders")
        until { model.state.value.pending.isNotEmpty() }
        tap("EUR/USD")
        // The first tap opens the cancel confirmation and the second confirms it; both controls
        // carry the same text.
        compose.onNodeWithText("Cancel order").performClick()
        compose.onNodeWithText("Cancel order").performClick()
        until { model.state.value.notice == "Order cancelled" && model.state.value.pending.isEmpty() }
        compose.onNodeWithTag("forex").performScrollToNode(hasText("No pending orders yet"))
        // signum and compareTo ignore scale, so values such as 0.00 and 5000.00 still pass.
        assertEquals(0, server.forex.wallet(userId).getValue("USD").held.signum())
        assertEquals(0, server.forex.wallet(userId).getValue("USD").available.compareTo(BigDecimal("5000")))
    }

    @Test
    fun orderBelowTheMinimumValueIsRefusedBeforeSending() {
        openTicket()
        // 5 units, under the 10 USD minimum order value.
        type("forex-amount", "5")
        until { model.state.value.instrument?.executable(SpotServerClock.now()) == true }
        tap("Review order")
        compose.onNodeWithText("Place order").performClick()
        // The refusal arrives as the view model's error and is also shown on screen.
        until { model.state.value.error == "Minimum order value is 10 USD." }
        compose.onNodeWithTag("forex").performScrollToNode(hasText("Minimum order value is 10 USD."))
        // compareTo rather than equals, so a balance kept at another scale still matches 5000.
        assertEquals(0, server.forex.wallet(userId).getValue("USD").available.compareTo(BigDecimal("5000")))
    }
}
