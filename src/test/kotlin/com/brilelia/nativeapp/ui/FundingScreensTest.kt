/*
 * Drives the deposit, withdrawal, transfer, fiat deposit and payment-method screens against a
 * server started for each test and closed after it, with the hosts property set in Before and
 * cleared in After. Waiting uses Compose's waitUntil while idling Robolectric's main looper, and
 * options are chosen from the selection-options list, retrying the opening tap until they appear.
 * Native graphics and an activity rule let the deposit test draw the real window into a bitmap and
 * read its QR code back. Each test ends by checking the server: balances, stored codes, deposits,
 * proofs and methods.
 */
package com.brilelia.nativeapp.ui

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brilelia.nativeapp.core.session.SessionRepository
import com.brilelia.nativeapp.feature.funding.FiatViewModel
import com.brilelia.nativeapp.feature.funding.FundingViewModel
import com.brilelia.nativeapp.feature.funding.PaymentMethodsViewModel
import com.brilelia.nativeapp.feature.funding.readWithdrawalQr
import com.brilelia.nativeapp.ui.design.GabbarTheme
import com.brilelia.stubs.exchange.Accounts
import com.brilelia.stubs.exchange.ExchangeServer
import com.brilelia.stubs.exchange.Profile
import com.brilelia.stubs.exchange.Wallet
import java.io.File
import java.math.BigDecimal
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/** Deposit, withdraw, transfer, fiat deposit and payment methods from their screens, against the exchange replacement. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FundingScreensTest {
    /**
     * An activity rule rather than a plain compose rule, so the deposit test can reach the
     * window's decor view and draw it.
     */
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    /**
     * A new server per test instance, so reusing the same account email in every test does not
     * clash.
     */
    private val server = ExchangeServer()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val sessions = SessionRepository.get(app)
    private lateinit var account: Accounts.Account

    @Before
    fun signIn() {
        // Starting the server returns its hosts, which go into this property before any view model
        // is built.
        System.setProperty("brilelia.hosts", server.start())
        account = server.accounts.open("ria@example.com", "secret-pass", "Ria Sen")
        sessions.establish(server.accounts.session(account))
    }

    @After
    fun stop() {
        sessions.clear()
        // Closing this test's server and clearing the property keeps the next test from reaching a
        // closed server.
        server.close()
        System.clearProperty("brilelia.hosts")
    }

    /**
     * Expects exactly one scrollable list on screen, as onNode fails otherwise.
     */
    private fun scrollTo(matcher: SemanticsMatcher) = compose.onNode(hasScrollToIndexAction()).performScrollToNode(matcher)

    private fun click(text: String) {
        scrollTo(hasText(text))
        compose.onNodeWithText(text).performClick()
    }

    private fun type(tag: String, text: String) {
        scrollTo(hasTestTag(tag))
        compose.onNodeWithTag(tag).performTextInput(text)
    }

    private fun pick(label: String, option: String) {
        // Only text inside the options list counts, so the same wording elsewhere on screen is not
        // matched.
        val choice = hasText(option) and hasAnyAncestor(hasTestTag("selection-options"))
        // A tap while the screen still lays out its first state can miss: tap until the options show.
        waitFor {
            // Taps the control only while no option is shown, so the list is not tapped again once
            // it is open.
            if (compose.onAllNodes(choice).fetchSemanticsNodes().isEmpty()) {
                scrollTo(hasTestTag("choice-$label"))
                compose.onNodeWithTag("choice-$label").performClick()
            }
            compose.onAllNodes(choice).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNode(choice).performClick()
    }

    /**
     * Compose's own waitUntil with a 10 s limit; unlike await, it does not move the device clock.
     */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000) {
        // The view models resume on the main looper, which Robolectric runs only when idled.
        ShadowLooper.idleMainLooper()
        condition()
    }

    private fun usdt(wallet: String = Wallet.MAIN) = server.wallet.balance(account.id, "USDT", wallet)

    @Test
    fun depositShowsTheAddressAndItsQrForTheChosenNetwork() {
        val model = FundingViewModel(app)
        compose.setContent { GabbarTheme { ConnectedDepositScreen(model, {}, {}) } }
        waitFor { model.state.value.assets.isNotEmpty() }
        pick("Asset", "USDT · USDT")
        // Asset, then network, must be picked before the deposit details load.
        pick("Network", "TRC20")
        waitFor { model.state.value.details != null && !model.state.value.busy }
        // The first deposit asks the declaration before any address.
        type("deposit-purpose", "Savings from salary")
        // The declaration checkbox must be the only toggleable node on screen, since onNode fails
        // if more than one matches.
        compose.onNode(isToggleable()).performClick()
        click("Continue")
        // A declaration value of false means none is still required, so the address can be
        // requested.
        waitFor { model.state.value.declaration == false }
        click("Show deposit address")
        waitFor { model.state.value.address != null }
        val address = model.state.value.address!!
        // A TRC20 address is 34 characters beginning with T.
        assertTrue(address.startsWith("T") && address.length == 34)
        scrollTo(hasText("QR contains the address only."))
        // The QR node appears only once the code has been prepared.
        waitFor { compose.onAllNodesWithTag("deposit-address-qr").fetchSemanticsNodes().isNotEmpty() }
        // The drawn code is taller than its "Preparing" line: bring it whole into view.
        scrollTo(hasTestTag("deposit-address-qr"))
        compose.waitForIdle()
        compose.onNodeWithText(address).assertExists()
        // The screen as drawn, QR included, read back as the withdrawal scanner reads a photo.
        val screen = compose.activity.window.decorView
        // Draws the whole decor view into a bitmap of the window's size; native graphics mode
        // makes the drawing produce real pixels.
        val shot = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888).also { screen.draw(Canvas(it)) }
        // Saved as a lossless PNG in the cache directory so the reader can open it through a file
        // Uri.
        val image = File(app.cacheDir, "deposit-qr.png").apply { outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        // The reader must decode exactly the shown address from the screenshot for the TRC20
        // network.
        assertEquals(address, runBlocking { readWithdrawalQr(app, Uri.fromFile(image), "TRC20") })
    }

    @Test
    fun withdrawalGoesThroughWithTheEmailedCodeOnly() {
        server.wallet.credit(account.id, "USDT", BigDecimal("100"))
        val model = FundingViewModel(app)
        compose.setContent { GabbarTheme { ConnectedFundingScreen(model, "withdraw", false, {}, {}) } }
        waitFor { model.state.value.assets.isNotEmpty() }
        pick("Asset", "USDT · USDT")
        pick("Network", "TRC20")
        waitFor { model.state.value.details != null && !model.state.value.busy }
        type("withdraw-address", "TXyz1234567890abcdefghijkLMNPQRSTU")
        type("withdraw-amount", "20")
        click("Send email code")
        // The server keeps the code sent to each email, so the test reads it there.
        waitFor { server.funding.codes[account.email] != null }
        val code = server.funding.codes.getValue(account.email)

        // Always a code different from the emailed one: if the real code is 000000, 111111 is
        // typed instead.
        type("withdraw-code", if (code == "000000") "111111" else "000000")
        click("Review network fee")
        compose.onNodeWithText("Confirm").performClick()
        waitFor { model.state.value.error != null }
        // A wrong code is refused and the balance stays at 100.
        assertEquals("Invalid verification code.", model.state.value.error)
        assertEquals(BigDecimal("100"), usdt())

        type("withdraw-code", code)
        click("Review network fee")
        compose.onNodeWithText("Confirm").performClick()
        waitFor { model.state.value.message?.startsWith("Withdrawal of 20") == true }
        // 100 credited less the 20 withdrawn.
        assertEquals(BigDecimal("80"), usdt())
    }

    @Test
    fun transferIsReadBackInBothWallets() {
        server.wallet.credit(account.id, "USDT", BigDecimal("50"))
        val model = FundingViewModel(app)
        compose.setContent { GabbarTheme { ConnectedFundingScreen(model, "transfer", false, {}, {}) } }
        waitFor { model.state.value.assets.isNotEmpty() }
        pick("Asset", "USDT · USDT")
        pick("To", Wallet.P2P)
        type("transfer-amount", "12.5")
        click("Review transfer")
        compose.onNodeWithText("Confirm").performClick()
        waitFor { model.state.value.message?.startsWith("Transferred") == true }

        scrollTo(hasContentDescription("Refresh"))
        compose.onNodeWithContentDescription("Refresh").performClick()
        // The refresh reloads balances: 50 less 12.5 leaves 37.5 in the main wallet.
        waitFor { model.state.value.assets.any { it.symbol == "USDT" && it.available.compareTo(BigDecimal("37.5")) == 0 } }
        scrollTo(hasText("Available: 37.5 USDT"))
        // Switching the source wallet to P2P shows its 12.5 balance, so the amount is seen on both
        // sides.
        pick("From", Wallet.P2P)
        scrollTo(hasText("Available: 12.5 USDT"))
        assertEquals(BigDecimal("12.5"), usdt(Wallet.P2P))
    }

    @Test
    fun fiatDepositCarriesTheUploadedReceipt() {
        val model = FiatViewModel(app)
        compose.setContent { GabbarTheme { ConnectedFiatScreen(model, {}, {}, {}) } }
        // The fiat screen starts with declaration true, meaning one is required before a deposit.
        waitFor { model.state.value.methods.isNotEmpty() && model.state.value.declaration == true }
        pick("Sender", "Myself")
        pick("Source", "My bank account")
        type("fiat-purpose", "Trading")
        compose.onNode(isToggleable()).performClick()
        click("Save declaration")
        waitFor { model.state.value.declaration == false }

        // Fixed bytes written as the receipt so the stored proof can be compared byte for byte.
        val receipt = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, 1, 2, 3)
        // Uploads through the view model directly rather than through a picker.
        model.upload(Uri.fromFile(File(app.cacheDir, "receipt.png").apply { writeBytes(receipt) }))
        waitFor { model.state.value.proof != null }
        pick("Payment method", "Bank transfer (IMPS / NEFT)")
        type("fiat-amount", "1000")
        type("fiat-utr", "123456789012")
        click("Review deposit")
        compose.onNodeWithText("Confirm").performClick()
        // The confirmation names the new request, whose reference starts with FD.
        waitFor { model.state.value.message?.startsWith("Deposit request FD") == true }

        // single() asserts exactly one fiat deposit was stored.
        val deposit = server.funding.fiatDeposits.values.single()
        assertEquals("123456789012", deposit.getString("UTR"))
        // The deposit's attachment field is the key of the stored proof, whose bytes must equal
        // the uploaded ones.
        assertTrue(server.funding.proofs.getValue(deposit.getString("attachment")).bytes.contentEquals(receipt))
        waitFor { model.state.value.history.isNotEmpty() }
        scrollTo(hasText("deposit · 1000 INR"))
    }

    @Test
    fun paymentMethodIsAddedAndRemoved() {
        // Enables two-factor on the account with a known secret, so the test can compute a valid
        // TOTP code.
        val secret = Profile.base32("authenticator-secret".toByteArray())
        server.profile.secrets[account.id] = secret
        account.tfa = true
        val model = PaymentMethodsViewModel(app)
        compose.setContent { GabbarTheme { ConnectedPaymentMethodsScreen(model, {}) } }
        waitFor { model.state.value.allMethods.isNotEmpty() }
        pick("Method type", "UPI")
        type("method-holder", "Ria Sen")
        type("method-upi", "ria@okbank")
        // The code is computed when typed and must still be valid when the confirmation reaches
        // the server.
        type("method-code", Profile.totp(secret))
        click("Review receiving method")
        compose.onNodeWithText("Confirm").performClick()
        waitFor { model.state.value.savedMethods.isNotEmpty() }
        compose.onNodeWithText("ria@okbank").assertExists()
        compose.onNodeWithText("Use for P2P").assertExists()

        click("Remove method")
        compose.onNodeWithText("Remove").performClick()
        // Waits for busy to clear as well, so the refresh after removal has finished before the
        // empty state is checked.
        waitFor { model.state.value.savedMethods.isEmpty() && !model.state.value.busy }
        compose.onNodeWithText("No receiving methods").assertExists()
        // The server's list of methods for the account is empty after removal.
        assertTrue(server.funding.paymentMethods.getValue(account.id).isEmpty())
    }
}
