/*
 * Drives the Earn, Rewards, Support, Notifications and help-content screens through Compose UI
 * actions against the shared exchange server, then checks both the view model state and the
 * server's own records. Each test instance opens a fresh account and establishes its session while
 * the class is constructed, and the After hook clears that session. Waiting goes through the await
 * extension, which advances Robolectric's clock in step with real time and idles the main looper,
 * so loads, confirmations and polling finish between UI steps. Screens are wrapped in the app
 * theme, and the qualifier gives a tall screen.
 */
package com.brilelia.nativeapp.ui

import android.app.Application
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brilelia.nativeapp.core.session.SessionRepository
import com.brilelia.nativeapp.feature.account.NotificationsViewModel
import com.brilelia.nativeapp.feature.services.ContentViewModel
import com.brilelia.nativeapp.feature.services.CustomerServicesViewModel
import com.brilelia.nativeapp.feature.services.EarnViewModel
import com.brilelia.nativeapp.ui.design.GabbarTheme
import com.brilelia.stubs.exchange.Wallet
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Earn, rewards, support, notifications and help content, from their screens against the exchange replacement. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class, qualifiers = "w411dp-h1400dp") // until GabbarApplication's SDK compiles
class CustomerServicesTest {
    @get:Rule val compose = createComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val sessions = SessionRepository.get(app)
    /**
     * use() also points the app's hosts property at the shared server, so it has to run before any
     * view model or screen reaches the network.
     */
    private val server = ExchangeStub.use()
    /**
     * A random address keeps accounts distinct on a server that stays up across test classes; the
     * session is established as the property initializer runs, so every test starts signed in.
     */
    private val account = server.accounts.open("services-${UUID.randomUUID()}@example.com", "secret-pass", "Services").also {
        sessions.establish(server.accounts.session(it))
    }

    /**
     * Clears the session so later tests using the same repository do not start signed in as this
     * account.
     */
    @After
    fun clear() = sessions.clear()

    private fun show(content: @Composable () -> Unit) = compose.setContent { GabbarTheme(content) }

    /**
     * Scrolls the single node that supports scroll-to-index until a node with this text is
     * composed; onNode expects exactly one such scrollable on screen.
     */
    private fun scrollTo(text: String) = compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text))

    /**
     * Matches only a clickable node with this text inside a dialog, so a confirm button is not
     * confused with a same-named control on the screen behind it.
     */
    private fun inDialog(text: String) = compose.onNode(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog()))

    /**
     * Scrolls the field into view, clears it, then types, so a second call replaces the text
     * rather than appending; the rewards test relies on this when it changes 10000 to 10.
     */
    private fun input(tag: String, text: String) {
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasTestTag(tag))
        compose.onNodeWithTag(tag).performTextClearance()
        compose.onNodeWithTag(tag).performTextInput(text)
    }

    /**
     * Reads the staking wallet's USDT balance and normalizes it, e.g. 40.00 becomes "40", so it
     * can be compared as a string.
     */
    private fun staked() = server.wallet.balance(account.id, "USDT", Wallet.STAKING).stripTrailingZeros().toPlainString()

    @Test
    fun aStakeIsSubscribedThenRedeemed() {
        server.wallet.credit(account.id, "USDT", BigDecimal("100"))
        // The subscription is paid from the staking wallet: 100 moved in, 60 subscribed, leaving
        // the 40 asserted below.
        server.wallet.move(account.id, "USDT", BigDecimal("100"), Wallet.MAIN, Wallet.STAKING)
        val model = EarnViewModel(app)
        show { ConnectedEarnScreen(model, {}, {}) }
        // Waits for the product list to load before tapping the USDT product.
        compose.await { model.state.value.run { products.isNotEmpty() && !busy } }
        compose.onNodeWithText("USDT").performClick()
        compose.onNodeWithTag("choice-Package").performClick()
        compose.onNodeWithText("USDT Flexible · flexible").performClick()
        input("earn-amount", "60")
        scrollTo("Continue to confirmation")
        compose.onNodeWithText("Continue to confirmation").performClick()
        inDialog("Confirm").performClick()
        // One holding means the subscription is recorded; busy false means the follow-up refresh
        // has settled.
        compose.await { model.state.value.run { holdings.size == 1 && !busy } }
        assertEquals("40", staked())
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("Holdings").performClick()
        scrollTo("Redeem")
        compose.onNodeWithText("Redeem").performClick()
        inDialog("Confirm").performClick()
        // Status 1 on the single holding is awaited as the redeemed state, which the screen shows
        // as "Status: Completed" below.
        compose.await { model.state.value.run { holdings.singleOrNull()?.optInt("status") == 1 && !busy } }
        assertEquals(null, model.state.value.error)
        // The principal comes back with the interest of the seconds it was staked.
        assertEquals("100", BigDecimal(staked()).setScale(0, RoundingMode.DOWN).toPlainString())
        compose.onNodeWithText("Status: Completed").assertExists()
    }

    @Test
    fun aDailyCheckInAddsPointsAndTooFewPointsCannotBeRedeemed() {
        // Set directly on the server's account before the view model is built, so the first load
        // already sees it.
        account.kycStatus = 1
        val model = CustomerServicesViewModel(app)
        show { ConnectedRewardsScreen(model, false, {}) }
        compose.await { model.state.value.run { rewards != null && !busy } }
        compose.onNodeWithText("Daily check-in").performClick()
        // One check-in reads back as 10 points, and the screen then shows the checked-in state.
        compose.await { model.state.value.run { rewards?.optLong("points") == 10L && !busy } }
        compose.onNodeWithText("Checked in today").assertExists()
        compose.onNodeWithText("Redeem points").performClick()
        // More than the balance cannot be asked for; under the 10,000 a redemption takes, the exchange refuses.
        input("rewards-points", "10000")
        // With 10 points, asking for 10000 leaves the button disabled, so the balance limit is
        // enforced by the screen.
        compose.onNodeWithText("Redeem fee credit").assertIsNotEnabled()
        input("rewards-points", "10")
        // 10 is within the balance, so the button enables and the request is sent; the server
        // refusal then arrives as the view model's error.
        compose.onNodeWithText("Redeem fee credit").assertIsEnabled().performClick()
        inDialog("Redeem").performClick()
        compose.await { model.state.value.run { error != null && !busy } }
        assertEquals("Redeem in multiples of 10000 points.", model.state.value.error)
        // The refused redemption leaves the 10 points untouched on the server.
        assertEquals(10L, server.rewards.accounts.getValue(account.id).points)
    }

    @Test
    fun aTicketIsCreatedRepliedToAndTheAnswerArrivesByPolling() {
        val model = CustomerServicesViewModel(app)
        show { ConnectedSupportScreen(model, {}) }
        compose.await { !model.state.value.busy }
        compose.onNodeWithText("New case").performClick()
        input("support-subject", "Deposit missing")
        // The message field is found by its visible text without scrolling, so it must already be
        // on screen.
        compose.onNodeWithText("Message").performTextInput("My USDT deposit has not arrived yet.")
        scrollTo("Create support case")
        compose.onNodeWithText("Create support case").performClick()
        compose.await { model.state.value.run { supportItems.size == 1 && !busy } }
        // Reads the ticket on the server by this account's id; single() fails if the creation was
        // stored twice or not at all.
        val case = server.support.tickets.single { it.userId == account.id }
        compose.onNodeWithText("Deposit missing").performClick()
        // Waits until the opened ticket is the one just created, matched by its server id.
        compose.await { model.state.value.run { ticket?.optString("id") == case.id && !busy } }
        input("support-reply", "The transaction hash is 0xabc.")
        compose.onNodeWithText("Send reply").performClick()
        compose.await { model.state.value.run { replySent == 1 && !busy } }
        // Two user messages: the opening message and the reply.
        assertEquals(listOf("user", "user"), case.messages.map { it.from })
        // Answers on the server side only, so the app can learn of it solely by polling.
        server.support.answer(case, "We found it; it is credited now.")
        // The screen polls every 1.5 s on the test's clock.
        compose.mainClock.advanceTimeBy(1_500)
        // Three messages means the answer arrived; await keeps advancing the clock, so a later
        // poll also satisfies it.
        compose.await { model.state.value.ticket?.optJSONArray("messages")?.length() == 3 }
        compose.onNodeWithText("We found it; it is credited now.").assertExists()
        compose.onNodeWithText("ANSWERED").assertExists()
    }

    @Test
    fun aNotificationMarkedReadLeavesTheUnreadList() {
        // One notification for this account and one with no user; both appear in the unread list,
        // giving the two rows awaited below.
        server.notifications.notify(account.id, "Deposit credited", "100 USDT arrived.")
        server.notifications.notify(null, "Maintenance", "Trading pauses at 02:00 UTC.")
        val model = NotificationsViewModel(app)
        show { ConnectedNotificationsScreen(model, {}) }
        compose.onNodeWithText("Unread").performClick()
        compose.await { model.state.value.run { unreadOnly && rows.size == 2 && !busy } }
        compose.onNodeWithText("Deposit credited").performClick()
        // Marking read is confirmed in a dialog, after which the unread filter drops that row and
        // only the broadcast remains.
        inDialog("Mark read").performClick()
        compose.await { model.state.value.run { rows.map { it.title } == listOf("Maintenance") && !busy } }
        compose.onNodeWithText("All").performClick()
        compose.await { model.state.value.run { !unreadOnly && rows.size == 2 && !busy } }
        // Back on All, both rows return, and only the one marked read is flagged read.
        assertEquals(mapOf("Deposit credited" to true, "Maintenance" to false), model.state.value.rows.associate { it.title to it.read })
    }

    @Test
    fun aPolicyAndTheFaqAreShown() {
        val model = ContentViewModel(app)
        // route is Compose state, so assigning it later recomposes the screen with the new route
        // without another setContent.
        var route by mutableStateOf("terms")
        show { ConnectedContentScreen(model, route, {}) }
        // The terms route loads a list of rows; tapping a policy row switches the mode to
        // policy:privacy and loads that policy.
        compose.await { model.state.value.run { mode == "terms" && rows.isNotEmpty() && !busy } }
        compose.onNodeWithText("Privacy Policy").performClick()
        compose.await { model.state.value.run { mode == "policy:privacy" && policy != null && !busy } }
        // Scrolling to a line of the policy body checks that the body rendered, not only its
        // title.
        scrollTo("You may export your records or request account closure from the app.")
        route = "faq"
        // The faq route loads two rows; tapping a question shows its answer.
        compose.await { model.state.value.run { mode == "faq" && rows.size == 2 && !busy } }
        compose.onNodeWithText("How long do withdrawals take?").performClick()
        compose.onNodeWithText("Most withdrawals complete within 30 minutes after network confirmation.").assertExists()
    }
}
