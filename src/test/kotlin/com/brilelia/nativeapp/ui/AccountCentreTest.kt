/*
 * Drives the account centre's screens through Compose tests against the exchange replacement:
 * profile, security, history, activity, export and closure. It checks the result both in the
 * replacement's account records and in the local session. Each test opens a fresh account under a
 * random email and signs in through the same two API calls the sign-in form makes. It then builds
 * its view model, sets the connected screen inside GabbarTheme, acts on tagged or labelled nodes
 * and waits on the view model's state. The session is cleared before and after each test, so no
 * token carries over from one test to the next.
 */
package com.brilelia.nativeapp.ui

import android.app.Application
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brilelia.nativeapp.core.session.SessionRepository
import com.brilelia.nativeapp.data.ApiException
import com.brilelia.nativeapp.feature.account.AccountViewModel
import com.brilelia.nativeapp.feature.account.SecurityViewModel
import com.brilelia.nativeapp.feature.services.AccountToolsViewModel
import com.brilelia.nativeapp.feature.spot.SpotApi
import com.brilelia.nativeapp.ui.design.GabbarTheme
import com.brilelia.stubs.exchange.Accounts
import com.brilelia.stubs.exchange.Profile
import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The account centre's jobs, from their screens, against the exchange replacement. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class, qualifiers = "w411dp-h1400dp") // Application until GabbarApplication's SDK compiles
class AccountCentreTest {
    /**
     * createComposeRule hosts the content in its own activity, so each test sets its screen with
     * setContent rather than going through the app's launcher.
     */
    @get:Rule val compose = createComposeRule()
    private val server = ExchangeStub.use()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val sessions = SessionRepository.get(app)
    /**
     * Random per test instance, so accounts opened by different tests never share an email.
     */
    private val email = "asha-${UUID.randomUUID()}@example.com"
    private val password = "Harbour-Lights-42"
    /**
     * Set in start(). The tests read this live record from the replacement, including its
     * username, address, tfa flag and sign-ins.
     */
    private lateinit var account: Accounts.Account

    @Before
    fun start() {
        // Removes any session left by another test before this account signs in.
        sessions.clear()
        account = server.accounts.open(email, password, "Asha Rao")
        // Leaves a stored session for the new account, which each view model then uses.
        signIn(password)
    }

    @After
    fun stop() = sessions.clear()

    /** Signs in as the sign-in form does: password, then the emailed code. */
    private fun signIn(password: String) = runBlocking {
        val api = SpotApi(sessions.store)
        // The password step's response is not used. The replacement records an emailed code for
        // this email, and the second step sends that code back.
        api.request("../v2/mobile/auth/password", JSONObject().put("email", email).put("password", password))
        // Only the email-code response becomes the session. If the password is wrong, the first
        // request throws and establish is never reached; the changed-password test relies on this.
        sessions.establish(api.request("../v2/mobile/auth/email-code", JSONObject().put("email", email).put("verificationCode", server.accounts.codes.getValue(email))))
    }

    /**
     * Every screen is wrapped in GabbarTheme, as it is in the app.
     */
    private fun show(content: @Composable () -> Unit) = compose.setContent { GabbarTheme(content) }

    /** Scrolls the screen's list until [text] is composed. */
    private fun scrollTo(text: String) = compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text))

    /**
     * Matches only a clickable node that sits inside a dialog, so a confirm button is not confused
     * with a screen button that has the same label, such as "Close account".
     */
    private fun inDialog(text: String) = compose.onNode(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog()))

    @Test
    fun profileIsEditedAndReadBack() {
        val model = AccountViewModel(app)
        show {
            val state by model.state.collectAsState()
            ConnectedProfileScreen(state, model::refresh, {}, model::signOut, {}, model::saveProfile)
        }
        // Waits until the profile has loaded, so the fields already hold the account's values
        // before the test replaces them.
        compose.await { model.state.value.profile != null }
        compose.onNodeWithTag("profile-username").performTextReplacement("asha_r")
        compose.onNodeWithTag("profile-address").performTextReplacement("12 Harbour Road")
        // The zipcode field lies further down the list and has to be scrolled into composition
        // before it can be found by tag.
        compose.onNodeWithTag("account-profile").performScrollToNode(hasTestTag("profile-zipcode"))
        compose.onNodeWithTag("profile-zipcode").performTextReplacement("400001")
        scrollTo("Save profile")
        compose.onNodeWithText("Save profile").performClick()
        compose.await { model.state.value.profile?.zipcode == "400001" }
        // Reads the replacement's account record, which shows that the save reached the exchange
        // and not only the local state.
        assertEquals(listOf("asha_r", "12 Harbour Road", "400001"), listOf(account.username, account.address, account.zipcode))
        // Scrolls back to the top to check that the field shows the saved value after the reload.
        compose.onNodeWithTag("account-profile").performScrollToNode(hasTestTag("profile-username"))
        compose.onNodeWithTag("profile-username").assert(hasText("asha_r"))
    }

    @Test
    fun signOutEndsTheSessionOnBothSides() {
        // The token is captured before sign-out, because the local session is null afterwards.
        val token = sessions.session.value!!.token
        val model = AccountViewModel(app)
        show {
            val state by model.state.collectAsState()
            ConnectedProfileScreen(state, model::refresh, {}, model::signOut, {}, model::saveProfile)
        }
        compose.await { model.state.value.profile != null }
        scrollTo("Sign out")
        compose.onNodeWithText("Sign out").performClick()
        compose.await { sessions.session.value == null }
        // Calls the profile endpoint directly with the old token. A 401 response shows that the
        // exchange revoked the token, not only the device.
        val profile = Request.Builder().url("${server.baseUrl}/webapi/v1/user/getMyProfile").header("Authorization", "Bearer $token").build()
        assertEquals(401, OkHttpClient().newCall(profile).execute().use { it.code })
    }

    @Test
    fun aChangedPasswordEndsTheSessionAndTheOldOneIsRefused() {
        val security = SecurityViewModel(app)
        val model = AccountViewModel(app)
        show {
            val state by model.state.collectAsState()
            ConnectedSecurityScreen(security, state, {}, {}, model::signOut)
        }
        val changed = "Quiet-Meadow-Lantern-7"
        compose.onNodeWithTag("security-current").performTextReplacement(password)
        compose.onNodeWithTag("security-new").performTextReplacement(changed)
        compose.onNodeWithTag("security-confirm").performTextReplacement(changed)
        scrollTo("Change password")
        compose.onNodeWithText("Change password").performClick()
        // Changing the password clears the local session on its own, with no separate sign-out.
        compose.await { sessions.session.value == null }
        // The old password must now fail at the password step. runCatching captures the
        // ApiException instead of letting it fail the test.
        val refused = runCatching { signIn(password) }.exceptionOrNull()
        assertEquals("Incorrect email or password.", (refused as ApiException).message)
        // The new password signs in, and the resulting session belongs to the same account.
        signIn(changed)
        assertEquals(account.id, sessions.session.value?.userId)
    }

    @Test
    fun authenticatorTurnsOnWithItsCodeAndRefusesAWrongOne() {
        val security = SecurityViewModel(app)
        val model = AccountViewModel(app)
        val token = sessions.session.value!!.token
        show {
            val state by model.state.collectAsState()
            ConnectedSecurityScreen(security, state, {}, {}, model::signOut)
        }
        compose.await { model.state.value.profile != null }
        scrollTo("Set up authenticator")
        compose.onNodeWithText("Set up authenticator").performClick()
        // The secret appears in state once set-up returns. It is read from there so the test
        // computes the same code that the screen's user would.
        compose.await { security.state.value.secret != null }
        val secret = security.state.value.secret!!
        compose.onNodeWithTag("security").performScrollToNode(hasTestTag("security-secret"))
        compose.onNodeWithTag("security-secret").assert(hasText(secret))
        val code = Profile.totp(secret)
        // Builds a wrong code by replacing the last digit d with (d + 5) % 10; for example, 123456
        // becomes 123451. It differs from the right code only in that digit.
        compose.onNodeWithTag("security-code").performTextReplacement(code.dropLast(1) + (code.last().digitToInt() + 5) % 10)
        scrollTo("Turn on authenticator")
        compose.onNodeWithText("Turn on authenticator").performClick()
        compose.await { security.state.value.error != null }
        assertEquals("Invalid authenticator code.", security.state.value.error)
        // The refused code must leave the account's tfa flag off.
        assertFalse(account.tfa)
        // The correct code is typed in after the error. The button is still on screen, so no
        // scroll is needed.
        compose.onNodeWithTag("security-code").performTextReplacement(Profile.totp(secret))
        compose.onNodeWithText("Turn on authenticator").performClick()
        // Waits on the account view model, so this passes only once the reloaded profile reports
        // tfa on.
        compose.await { model.state.value.profile?.tfa == true }
        assertTrue(account.tfa)
        // The change rotated the session: the new token reads the account, and the screen stays.
        assertNotEquals(token, sessions.session.value?.token)
        assertEquals("Authenticator enabled.", security.state.value.message)
    }

    @Test
    fun historyIsPagedByCategory() {
        val start = Instant.now().minus(2, ChronoUnit.DAYS)
        // 25 deposits of 1 to 25 USDT, one minute apart, starting two days ago, so the newest
        // deposit is the 25.
        repeat(25) { server.wallet.credit(account.id, "USDT", BigDecimal(it + 1), "deposit", start.plusSeconds(it * 60L)) }
        // A single withdrawal of -3, which belongs to a separate category.
        server.wallet.credit(account.id, "USDT", BigDecimal("-3"), "withdraw")
        val model = AccountViewModel(app)
        show {
            val state by model.state.collectAsState()
            // The first callback loads the category that was tapped; the second loads the next
            // page of the current category, which is what the true argument requests.
            ConnectedHistoryScreen(state, { model.history(it) }, { model.history(model.state.value.historyCategory, true) }, {}, {})
        }
        compose.onNodeWithText("Deposit").performClick()
        // The first page holds 20 rows with the newest first, so its first amount is 25.
        compose.await { model.state.value.history.size == 20 && !model.state.value.historyLoading }
        assertEquals("25", model.state.value.history.first().amount)
        scrollTo("Load more")
        compose.onNodeWithText("Load more").performClick()
        // The second page adds the remaining 5 rows, which brings the total to 25, and historyMore
        // turns false.
        compose.await { model.state.value.history.size == 25 && !model.state.value.historyLoading }
        assertFalse(model.state.value.historyMore)
        scrollTo("Withdraw")
        compose.onNodeWithText("Withdraw").performClick()
        // Switching to Withdraw replaces the rows with the single -3 entry.
        compose.await { model.state.value.history.map { it.amount } == listOf("-3") }
    }

    @Test
    fun loginActivityListsTheSignIn() {
        val model = AccountViewModel(app)
        show {
            val state by model.state.collectAsState()
            ConnectedActivityScreen(state, model::refresh, {}, {})
        }
        // The route loads the activity on entry.
        model.activity()
        // The screen does not load activity by itself; the route calls activity() on entry, so the
        // test makes that call.
        compose.await { model.state.value.activity.isNotEmpty() }
        // single fails unless exactly one sign-in is recorded, the one made in start().
        val signIn = account.signIns.single()
        compose.onNodeWithText("Login").assertExists()
        // The row shows the sign-in time as displayEventDate formats its ISO instant string.
        compose.onNodeWithText(displayEventDate(Instant.ofEpochMilli(signIn.time).toString())).assertExists()
    }

    @Test
    fun anExportIsSavedWithTheHistoryRows() {
        // One hour before the start of today's day in UTC, so both entries fall on completed days.
        val yesterday = Instant.now().truncatedTo(ChronoUnit.DAYS).minusSeconds(3_600)
        server.wallet.credit(account.id, "USDT", BigDecimal("250"), "deposit", yesterday.minus(5, ChronoUnit.DAYS))
        server.wallet.credit(account.id, "USDT", BigDecimal("-40"), "withdraw", yesterday)
        // The history is captured before today's credit and reversed into the order the CSV is
        // expected to list.
        val rows = server.wallet.history(account.id).reversed()
        // This credit comes after the capture, so the expected rows leave it out, and the CSV must
        // leave it out too.
        server.wallet.credit(account.id, "USDT", BigDecimal("1"), "deposit") // today: not a completed day
        // The file picker hands back a document the app may write.
        val document = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Aexport.csv")
        // Robolectric's content resolver sends anything written to that Uri into this buffer.
        val file = ByteArrayOutputStream().also { shadowOf(app.contentResolver).registerOutputStream(document, it) }
        // Stands in for the document picker: every launch returns the Uri at once, and no picker
        // is shown.
        val picker = object : ActivityResultRegistryOwner {
            override val activityResultRegistry = object : ActivityResultRegistry() {
                override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    dispatchResult(requestCode, document)
                }
            }
        }
        val model = AccountToolsViewModel(app)
        show { CompositionLocalProvider(LocalActivityResultRegistryOwner provides picker) { ConnectedExportScreen(model, {}) } }
        compose.await { model.state.value.kinds.isNotEmpty() }
        compose.onNodeWithText("Create export").performClick()
        // Confirms the export with the dialog's Export button.
        inDialog("Export").performClick()
        // Waits until the created export is listed and the view model is no longer busy.
        compose.await { model.state.value.exports.isNotEmpty() && !model.state.value.busy }
        compose.onNodeWithText("History").performClick()
        compose.onNodeWithText("Download CSV").performClick()
        compose.await { model.state.value.message == "CSV saved to the selected file." }
        val lines = file.toString(Charsets.UTF_8).lines()
        assertEquals("id,date,type,asset,amount,status", lines.first())
        // Each data row must be id, time, type, USDT, amount and completed, in the captured order.
        // Blank lines, such as one left by a trailing newline, are dropped before the comparison.
        assertEquals(rows.map { "${it.id},${it.time},${it.type},USDT,${it.amount},completed" }, lines.drop(1).filter(String::isNotBlank))
    }

    @Test
    fun closureConfirmedWithItsCodeEndsTheSession() {
        val model = AccountToolsViewModel(app)
        show { ConnectedClosureScreen(model, {}) }
        // The closure form is used only after eligibility has loaded as true.
        compose.await { model.state.value.eligible }
        compose.onNodeWithTag("choice-Reason").performClick()
        compose.onNodeWithText("Others").performClick()
        // onNode requires exactly one match, so this is the screen's only toggleable node, and it
        // is ticked before the code is requested.
        compose.onNode(isToggleable()).performClick()
        scrollTo("Send verification code")
        compose.onNodeWithText("Send verification code").performClick()
        compose.await { model.state.value.challenged }
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasTestTag("closure-code"))
        // Types the code that the replacement recorded for this email.
        compose.onNodeWithTag("closure-code").performTextReplacement(server.accounts.codes.getValue(email))
        // Matches only the clickable "Close account" node, not other text that has the same words.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Close account") and hasClickAction())
        compose.onNode(hasText("Close account") and hasClickAction()).performClick()
        // The dialog's own "Close account" button confirms the closure.
        inDialog("Close account").performClick()
        compose.await { sessions.session.value == null }
        // The account no longer exists on the exchange.
        assertNull(server.accounts.find(email))
    }
}
