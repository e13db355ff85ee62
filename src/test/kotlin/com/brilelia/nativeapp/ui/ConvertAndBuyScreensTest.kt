/*
 * Runs the convert, recurring-buy and express-buy screens against the exchange replacement and
 * checks both view model state and the replacement's wallet, plan and offer records. Each test
 * instance opens a new account, credits it with 1000 USDT and stores its session while the fields
 * initialise, so every test starts signed in with that balance. The session is cleared after each
 * test. Helpers scroll a field into composition before clearing it and typing, because the screens
 * are scrolling lists that compose only what is in view.
 */
package com.brilelia.nativeapp.ui

import android.app.Application
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brilelia.nativeapp.core.session.SessionRepository
import com.brilelia.nativeapp.feature.convert.ConvertViewModel
import com.brilelia.nativeapp.feature.services.ExpressViewModel
import com.brilelia.nativeapp.feature.services.RecurringViewModel
import com.brilelia.nativeapp.ui.design.GabbarTheme
import java.math.BigDecimal
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.json.JSONObject
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Convert (quote and execute, limit and cancel), recurring and express buy, through their screens and ViewModels. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class) // until GabbarApplication's SDK compiles
class ConvertAndBuyScreensTest {
    @get:Rule val compose = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val sessions = SessionRepository.get(app)
    private val server = ExchangeStub.use()
    /**
     * Opening the account, crediting it and establishing its session all happen during field
     * initialisation, before any test runs; only the account id is kept.
     */
    private val user = server.accounts.open("convert-${UUID.randomUUID()}@example.com", "secret-pass", "Convert").also {
        server.wallet.credit(it.id, "USDT", BigDecimal("1000"))
        sessions.establish(server.accounts.session(it))
    }.id

    @After
    fun clear() = sessions.clear()

    /**
     * getValue throws if the user has no holding of that symbol, so the asset must already be in
     * the wallet.
     */
    private fun holding(symbol: String) = server.wallet.holdings.getValue(user).getValue(symbol)

    /**
     * Strips trailing zeros so that 900.00 and 900 both read as "900".
     */
    private fun plain(value: BigDecimal) = value.stripTrailingZeros().toPlainString()

    private fun scrollTo(text: String) = compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text))

    private fun input(tag: String, text: String) {
        // A field that is off screen in the list is not composed and cannot be found by its tag,
        // so it is scrolled to first.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasTestTag(tag))
        // The field is cleared first because performTextInput adds to any text already there.
        compose.onNodeWithTag(tag).performTextClearance()
        compose.onNodeWithTag(tag).performTextInput(text)
    }

    private fun convertScreen(): ConvertViewModel {
        val model = ConvertViewModel(app)
        compose.setContent { GabbarTheme { ConnectedConvertScreen(model, true, {}, {}, {}) } }
        // The screen is usable only once the pairs have loaded and no request is running.
        compose.await { model.state.value.run { pairs.isNotEmpty() && !busy } }
        return model
    }

    @Test
    fun aQuotedConversionMovesBalancesAndShowsInHistory() {
        val model = convertScreen()
        // An amount of zero must leave Get quote disabled.
        input("convert-amount", "0")
        scrollTo("Get quote")
        compose.onNodeWithText("Get quote").assertIsNotEnabled()
        input("convert-amount", "100")
        scrollTo("Get quote")
        compose.onNodeWithText("Get quote").assertIsEnabled().performClick()
        compose.await { model.state.value.quote != null }
        val quote = model.state.value.quote!!
        // The default pair converts USDT into BTC.
        assertEquals("USDT" to "BTC", quote.from to quote.to)
        scrollTo("Review and sign conversion")
        compose.onNodeWithText("Review and sign conversion").performClick()
        // The review opens a signing step, and both clicks are needed before the conversion runs.
        compose.onNodeWithText("Sign and convert").performClick()
        compose.await { model.state.value.run { notice != null && !busy } }
        assertEquals(null, model.state.value.error)
        // Spending 100 of the 1000 USDT leaves 900, and the BTC balance must equal the quoted
        // receive amount.
        assertEquals("900", plain(holding("USDT").balance))
        assertEquals(quote.receive, plain(holding("BTC").balance))
        val history = model.state.value.history
        // The history holds both legs of the conversion. They are compared as a set, so their
        // order does not matter.
        assertEquals(setOf("BTC" to quote.receive, "USDT" to "-100"), history.map { it.getString("asset") to it.getString("amount") }.toSet())
        // The scroll fails if no completed row for the received amount is on screen.
        scrollTo("${quote.receive} · completed")
    }

    @Test
    fun aLimitConversionHoldsItsAmountUntilCancelled() {
        val model = convertScreen()
        compose.onNodeWithText("Limit").performClick()
        input("convert-amount", "250")
        // 1 BTC at 1000 USDT is far below the market, so the order stays open.
        input("convert-limit-price", "1000")
        scrollTo("Review limit order")
        compose.onNodeWithText("Review limit order").performClick()
        compose.onNodeWithText("Sign and place order").performClick()
        // Waits until the open order is the only active order.
        compose.await { model.state.value.run { activeOrders.size == 1 && !busy } }
        // The 250 USDT moves to hold, giving a hold of 250 and a balance of 750 out of the
        // original 1000.
        assertEquals("250" to "750", plain(holding("USDT").hold) to plain(holding("USDT").balance))
        scrollTo("Cancel order")
        compose.onNodeWithText("Cancel order").performClick()
        compose.onNodeWithText("Sign and cancel").performClick()
        compose.await { model.state.value.run { activeOrders.isEmpty() && !busy } }
        // Cancelling releases it again: hold 0 and balance 1000.
        assertEquals("0" to "1000", plain(holding("USDT").hold) to plain(holding("USDT").balance))
        assertEquals(null, model.state.value.error)
    }

    @Test
    fun aRecurringPlanIsCreatedThenPaused() {
        val model = RecurringViewModel(app)
        compose.setContent { GabbarTheme { ConnectedRecurringScreen(model, {}) } }
        compose.await { model.state.value.run { pairs.isNotEmpty() && !busy } }
        compose.onNodeWithText("New recurring purchase").performClick()
        compose.onNodeWithTag("choice-Pair").performClick()
        compose.onNodeWithText("BTC/USDT").performClick()
        input("recurring-amount", "50")
        scrollTo("Create")
        compose.onNodeWithText("Create").assertIsEnabled().performClick()
        compose.onNodeWithText("Confirm").performClick()
        compose.await { model.state.value.run { plans.size == 1 && !busy } }
        // single fails unless exactly one plan belongs to this user.
        val plan = server.recurring.plans.values.single { it.userId == user }
        // The test never picks a frequency, so DAILY is the screen's default; a new plan starts
        // ACTIVE.
        assertEquals(listOf("BTC", "50", "DAILY", "ACTIVE"), listOf(plan.target, plan.amount.toPlainString(), plan.frequency, plan.status))
        scrollTo("Pause")
        compose.onNodeWithText("Pause").performClick()
        compose.onNodeWithText("Confirm").performClick()
        compose.await { model.state.value.run { plans.singleOrNull()?.optString("status") == "PAUSED" && !busy } }
        assertEquals("PAUSED", plan.status)
        // The paused plan now offers a Resume action.
        compose.onNodeWithText("Resume").assertExists()
    }

    @Test
    fun expressBuyStopsAtThePairListSplitWithNoDelimiter() {
        // A merchant with a USDT_INR sell offer, plus one UPI payment method with status 1 for the
        // user, so the exchange side has an offer and a payment method in place for an express
        // buy.
        val merchant = server.accounts.open("merchant-${UUID.randomUUID()}@example.com", "secret-pass", "Merchant")
        server.wallet.credit(merchant.id, "USDT", BigDecimal("100"))
        server.p2p.advertise(merchant, "sell", "USDT_INR", price = "90", min = "500", max = "5000", available = "100")
        server.funding.paymentMethods[user] = mutableListOf(JSONObject().put("_id", "upi-1").put("paymenttype", "UPI").put("status", 1))
        val model = ExpressViewModel(app)
        compose.setContent { GabbarTheme { ConnectedExpressScreen(model, {}, {}) } }
        // Waits on payment methods, which load even though no pair is kept.
        compose.await { model.state.value.run { methods.isNotEmpty() && !busy } }
        // The exchange lists USDT_INR with an offer on it, but each pair is split with no delimiter,
        // so none is kept: no pair to choose, so no offer to get.
        assertEquals(emptyList<String>(), model.state.value.markets)
        // With no markets kept, the pair picker is disabled.
        compose.onNodeWithTag("choice-Pair").assertIsNotEnabled()
        input("express-amount", "1000")
        scrollTo("Get live offers")
        // Without a pair, live offers cannot be requested even when an amount is entered.
        compose.onNodeWithText("Get live offers").assertIsNotEnabled()
        // A quote for the pair by name stops at the same split, before the exchange is asked.
        model.quote("USDT_INR", "buy", "1000", "fiat")
        compose.await { model.state.value.run { error != null && !busy } }
        // "Failed requirement." is the message Kotlin's require throws when it is given no
        // message. The quote list stays empty.
        assertEquals("Failed requirement." to emptyList<JSONObject>(), model.state.value.run { error to quotes })
        // The same error is also shown on screen.
        compose.onNodeWithText("Failed requirement.").assertExists()
    }
}
