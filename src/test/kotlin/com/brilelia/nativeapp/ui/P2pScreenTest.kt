/*
 * Drives ConnectedP2pScreen as a buyer against the exchange from ExchangeStub.use(), while the
 * test plays the merchant by calling the server's p2p and wallet objects directly. Setup opens two
 * tagged accounts, credits the merchant, publishes a USDT_INR sell ad and signs the buyer in. It
 * also installs a result registry that answers every launch with a screenshot URI. Helpers scroll
 * controls into view and wait until they are enabled, advancing the frame clock 100 ms per poll,
 * and confirm steps through dialog buttons. Tests assert on the model's JSON state and on the
 * server's records.
 */
package com.brilelia.nativeapp.ui

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brilelia.nativeapp.core.session.SessionRepository
import com.brilelia.nativeapp.feature.services.P2pViewModel
import com.brilelia.nativeapp.ui.design.GabbarTheme
import com.brilelia.stubs.exchange.Accounts
import com.brilelia.stubs.exchange.P2p
import java.io.ByteArrayInputStream
import java.math.BigDecimal
import java.util.UUID
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** P2P trading from the screen against the exchange replacement, the merchant's side played by the test through it. */
@RunWith(AndroidJUnit4::class)
class P2pScreenTest {
    @get:Rule val compose = createComposeRule()
    private val server = ExchangeStub.use()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var buyer: Accounts.Account
    private lateinit var merchant: Accounts.Account
    /**
     * The merchant's sell ad: 100 USDT available at 90 INR, with orders limited to 500 to 5000
     * INR; its available amount shows crypto taken from the offer or returned to it.
     */
    private lateinit var ad: P2p.Ad
    private lateinit var model: P2pViewModel

    /** The picker hands back a PNG screenshot served by this provider. */
    class Screenshots : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri) = "image/png"
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    @Before
    fun start() {
        // A random eight-character tag keeps emails and the merchant name distinct between tests
        // that share one server.
        val tag = UUID.randomUUID().toString().take(8)
        buyer = server.accounts.open("p2p-$tag@example.com", "secret-1", "P2P Buyer")
        merchant = server.accounts.open("merchant-$tag@example.com", "secret-1", "Merchant $tag")
        // The merchant holds 500 USDT, while the ad below offers 100 of it.
        server.wallet.credit(merchant.id, "USDT", BigDecimal("500"))
        ad = server.p2p.advertise(merchant, "sell", "USDT_INR", price = "90", min = "500", max = "5000", available = "100")
        SessionRepository.get(app).establish(server.accounts.session(buyer))
        model = P2pViewModel(app)
        val screenshot = Uri.parse("content://p2p.screenshots/proof.png")
        Robolectric.setupContentProvider(Screenshots::class.java, "p2p.screenshots")
        // Opening the screenshot URI yields these fixed bytes, so the upload has content without
        // any file on disk.
        shadowOf(app.contentResolver).registerInputStream(screenshot, ByteArrayInputStream(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)))
        val picker = object : ActivityResultRegistryOwner {
            override val activityResultRegistry = object : ActivityResultRegistry() {
                // Every launch, whatever its contract or input, is answered at once with the
                // screenshot URI, so the upload control never leaves the screen.
                override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    dispatchResult(requestCode, screenshot)
                }
            }
        }
        compose.setContent {
            // The registry owner is supplied through the composition, so the screen's picker
            // launches go to the object above.
            GabbarTheme { CompositionLocalProvider(LocalActivityResultRegistryOwner provides picker) { ConnectedP2pScreen(model, onBack = {}) } }
        }
    }

    @After
    fun stop() {
        SessionRepository.get(app).clear()
    }

    // The open order's refresh loop runs in the screen's effects, on the test's frame clock.
    private fun until(condition: () -> Boolean) = compose.await(20_000) { compose.mainClock.advanceTimeBy(100); condition() }

    // Retried, as the model's state can lead the screen's next composition.
    private fun show(matcher: SemanticsMatcher) =
        until { runCatching { compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(matcher) }.isSuccess }

    // Waits for the control to be enabled, as a request still running disables it.
    private fun tap(matcher: SemanticsMatcher) {
        show(matcher and isEnabled())
        // The click uses the same enabled matcher, so it cannot land on a disabled copy of the
        // control.
        compose.onNode(matcher and isEnabled()).performClick()
    }

    private fun tap(text: String) = tap(hasText(text) and hasClickAction())

    private fun type(label: String, text: String) {
        show(hasText(label) and hasSetTextAction())
        compose.onNode(hasText(label) and hasSetTextAction()).performTextInput(text)
    }

    private fun confirm() {
        // Limiting the match to nodes under a dialog keeps any other Confirm text on the screen
        // from matching.
        val button = hasText("Confirm") and hasClickAction() and hasAnyAncestor(isDialog())
        until { compose.onAllNodes(button).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(button).performClick()
    }

    private fun choose(label: String, option: String) {
        // Choice fields are tagged choice- plus their label; tapping one opens a dialog whose
        // option is then picked by text.
        show(SemanticsMatcher.expectValue(androidx.compose.ui.semantics.SemanticsProperties.TestTag, "choice-$label"))
        compose.onNodeWithTag("choice-$label").performClick()
        compose.onNode(hasText(option) and hasAnyAncestor(isDialog())).performClick()
    }

    /** Finds the merchant's offer and places a buy of [quantity] USDT on it. */
    private fun placeOrder(quantity: String) {
        // Pairs come from the screen's first load; busy being false means no request is holding
        // the controls disabled.
        until { model.state.value.pairs.isNotEmpty() && !model.state.value.busy }
        choose("Pair", "USDT/INR")
        tap("Search")
        // Waits for this test's ad, matched by id, in the search results.
        until { model.state.value.offers.any { it.optString("id") == ad.id } }
        // The sibling text of merchant name and price singles out this test's offer among any
        // others on the list.
        tap(hasText("Buy") and hasClickAction() and hasAnySibling(hasText("${merchant.username} · 90")))
        type("Order amount", quantity)
        tap("Place order")
        confirm()
    }

    private fun placedOrder(): P2p.Order {
        until { model.state.value.detail != null }
        // getValue fails the test if the server has no order with the orderNo the model shows.
        return server.p2p.orders.getValue(model.state.value.detail!!.getString("orderNo"))
    }

    @Test
    fun anOrderPaidWithAScreenshotIsReleasedByTheSeller() {
        placeOrder("10")
        val order = placedOrder()
        // 10 USDT at 90 makes 900.00 INR, inside the 500 to 5000 limits.
        assertEquals(BigDecimal("900.00"), order.fiat)
        until { model.state.value.banks.isNotEmpty() }
        choose("Platform payment method", "UPI")
        type("Payment reference", "412345678901")
        tap("Upload payment screenshot")
        until { model.state.value.proof != null }
        tap("Payment sent")
        confirm()
        // Waits for the model to be idle, with verifyStep at 20 in the detail, before reading what
        // the server stored as paid.
        until { model.state.value.let { !it.busy && it.detail?.optInt("verifyStep") == 20 } }
        assertEquals("platform-upi", order.paid.getString("paymentId"))
        assertEquals("412345678901", order.paid.getString("utr"))
        // The merchant releases through the server directly, not through the screen.
        server.p2p.release(merchant.id, order.orderNo)
        // The open order view refreshes itself and offers feedback once the trade completes.
        until { model.state.value.detail?.optInt("status") == 1 }
        show(hasText("10 · Completed"))
        // The buyer held no USDT before, so a balance of 10 is exactly the released amount, and
        // the ad is left with 100 − 10 = 90.
        assertEquals(BigDecimal("10"), server.wallet.holdings.getValue(buyer.id).getValue("USDT").balance)
        assertEquals(BigDecimal("90"), ad.available)
        // Feedback on the completed trade shows in the merchant's profile.
        type("Comment", "Released within minutes")
        tap("Save feedback")
        confirm()
        until { model.state.value.message == "Feedback saved." }
        tap(hasContentDescription("Back"))
        tap("Offers")
        tap(hasText("View profile") and hasAnySibling(hasText("${merchant.username} · 90")))
        until { model.state.value.merchant != null }
        compose.onNodeWithText("Feedback: 1 positive · 0 negative").assertExists()
        compose.onNodeWithText("Released within minutes").assertExists()
        compose.onNodeWithText("30-day completion: 100.00%").assertExists()
        // The sheet runs past the screen's foot, so its Close is pressed through its semantics.
        compose.onNode(hasText("Close") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        // A null merchantId shows the profile sheet is closed, which the next check confirms on
        // screen.
        until { model.state.value.merchantId == null }
        compose.onNodeWithText("30-day completion: 100.00%").assertDoesNotExist()
    }

    @Test
    fun anAppealTakesASupportRequestAndIsWithdrawn() {
        placeOrder("10")
        val order = placedOrder()
        tap("Appeal")
        type("Appeal reason", "Seller details do not match")
        tap("Submit appeal")
        confirm()
        until { model.state.value.detail?.optJSONArray("appealRecords")?.length() == 1 }
        // The appeal title is AP, then the order number, then the appeal's index, here 1.
        show(hasText("Appeal #AP${order.orderNo}-1 · Open"))
        type("Message", "The account holder name differs")
        tap("Add support comment")
        confirm()
        // The server's appeal record gains a helpbuyer entry once the support comment is stored.
        until { order.appeals.single().has("helpbuyer") && !model.state.value.busy }
        show(hasText("Buyer support request: The account holder name differs"))
        tap("Cancel appeal")
        confirm()
        // Status 2 on the server's appeal record goes with the Closed label checked next.
        until { order.appeals.single().getInt("status") == 2 && !model.state.value.busy }
        show(hasText("Appeal #AP${order.orderNo}-1 · Closed"))
    }

    @Test
    fun ownAdvertisementsGoOfflineAreDeactivatedAndRemovedButNotReactivatedWithoutTheRequirements() {
        // The buyer gets 50 USDT to back their own 50 USDT sell ad, and the final check expects
        // all 50 back in the balance after removal.
        server.wallet.credit(buyer.id, "USDT", BigDecimal("50"))
        val own = server.p2p.advertise(buyer, "sell", "USDT_INR", price = "92", min = "1000", max = "4000", available = "50")
        until { model.state.value.pairs.isNotEmpty() && !model.state.value.busy }
        tap("My ads")
        // Both the ad list and the eligibility must be loaded before the ad controls are used.
        until { model.state.value.ads.isNotEmpty() && model.state.value.adEligibility != null }
        tap("Take advertisement offline")
        confirm()
        until { own.mode == "Offline" && !model.state.value.busy }
        show(hasText("Active · Offline"))
        tap("Deactivate advertisement")
        confirm()
        until { own.status == 0 && !model.state.value.busy }
        show(hasText("Inactive"))
        // Identity verification is not complete, so the advertisement stays inactive.
        tap("Activate advertisement")
        confirm()
        until { model.state.value.error != null }
        show(hasText("Meet the publishing requirements before activating."))
        // The refused activation leaves the ad's status at 0 on the server.
        assertEquals(0, own.status)
        tap("Remove advertisement")
        // Removal confirms through a dialog button labelled Remove, so confirm() does not apply
        // here.
        compose.onNode(hasText("Remove") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        until { server.p2p.ads[own.id] == null && model.state.value.ads.isEmpty() }
        assertEquals(BigDecimal("50"), server.wallet.holdings.getValue(buyer.id).getValue("USDT").balance)
    }

    @Test
    fun anUnpaidOrderIsCancelledAndItsCryptoReturnsToTheOffer() {
        placeOrder("20")
        val order = placedOrder()
        // Placing the order takes 20 from the 100 available; cancelling must put it back to 100.
        assertEquals(BigDecimal("80"), ad.available)
        tap("Cancel order")
        confirm()
        until { order.status == 2 && model.state.value.detail?.optInt("status") == 2 }
        show(hasText("20 · Cancelled"))
        assertEquals(BigDecimal("100"), ad.available)
        // The buyer never held USDT, so after the cancelled order there is still no USDT entry.
        assertTrue(server.wallet.holdings[buyer.id]?.get("USDT") == null)
    }

    @Test
    fun aChatMessageIsSentAndTheReplyReadBack() {
        placeOrder("10")
        val order = placedOrder()
        type("Message", "Paying by UPI in five minutes")
        tap("Send")
        until { model.state.value.detail?.optJSONArray("chattingHistory")?.length() == 1 }
        // The server stores the message under the buyer's id, the account signed in to the screen.
        assertEquals(buyer.id, order.chat.single().getString("userId"))
        show(hasText("Paying by UPI in five minutes"))
        // The merchant's reply is added on the server; the screen's own refresh picks it up.
        server.p2p.chat(merchant.id, order.orderNo, "Noted, waiting for it")
        until { model.state.value.detail?.optJSONArray("chattingHistory")?.length() == 2 }
        show(hasText("Noted, waiting for it"))
        // The reply is shown under the Counterparty label.
        compose.onNodeWithText("Counterparty").assertExists()
    }

    @Test
    fun aSellHoldsTheSellersCryptoAndPaysOutToTheChosenReceivingMethod() {
        server.wallet.credit(buyer.id, "USDT", BigDecimal("30"))
        // A single verified UPI method with id upi-1, which the order is later expected to carry
        // as its payoutId.
        server.funding.paymentMethods[buyer.id] = mutableListOf(
            JSONObject().put("_id", "upi-1").put("paymenttype", "UPI").put("holderName", "P2P Seller").put("upiId", "seller@okbank").put("status", 1),
        )
        // The merchant's buy ad, at 89 with 200 wanted, which the buyer sells into.
        val wanted = server.p2p.advertise(merchant, "buy", "USDT_INR", price = "89", min = "500", max = "5000", available = "200")
        until { model.state.value.pairs.isNotEmpty() && !model.state.value.busy }
        tap(hasContentDescription("Refresh")) // the method was added after the screen's first load
        until { model.state.value.receivingMethods.isNotEmpty() && !model.state.value.busy }
        tap("Sell")
        choose("Pair", "USDT/INR")
        choose("Your verified receiving method", "UPI · P2P Seller · bank")
        tap("Search")
        until { model.state.value.offers.any { it.optString("id") == wanted.id } }
        // The Sell button is matched next to this merchant at 89, picking the buy ad above.
        tap(hasText("Sell") and hasClickAction() and hasAnySibling(hasText("${merchant.username} · 89")))
        type("Order amount", "20")
        tap("Place order")
        confirm()
        val order = placedOrder()
        // In this trade the signed-in account is recorded as the seller.
        assertEquals(buyer.id, order.seller)
        assertEquals("upi-1", order.paid.getString("payoutId"))
        // Out of 30 USDT, 20 are held for the order and 10 remain free: 30 − 20 = 10.
        server.wallet.holdings.getValue(buyer.id).getValue("USDT").let {
            assertEquals(BigDecimal("10"), it.balance)
            assertEquals(BigDecimal("20"), it.hold)
        }
    }

    @Test
    fun anOrderAboveTheOffersLimitIsRefused() {
        placeOrder("60") // 60 × 90 = 5400 INR, above the 5000 limit
        until { model.state.value.error != null }
        show(hasText("The order total must be between 500 and 5000 INR."))
        // No order exists for the buyer, and the ad keeps all 100 USDT, so the refused order
        // changed nothing on the server.
        assertTrue(server.p2p.orders.values.none { it.buyer == buyer.id })
        assertEquals(BigDecimal("100"), ad.available)
    }
}
