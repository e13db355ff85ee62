/*
 * Drives the packaged app from its launcher intent under Robolectric, with Compose assertions
 * against the exchange server object held in server. Before each test the stored session is
 * cleared. After each test Facebook is logged out, any SDK verification is cancelled, the scenario
 * is closed and the hosts property is cleared, so no state crosses tests. Helpers find nodes by
 * test tag or by text, wait up to 15 seconds for text, and read codes and accounts from the server
 * to check what the screens sent. The camera tests move the device and Compose clocks in step with
 * real time so frame-driven capture can proceed.
 */
package com.brilelia.nativeapp

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performScrollToNode
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brilelia.nativeapp.core.session.SessionRepository
import com.brilelia.nativeapp.core.session.SessionEnd
import com.brilelia.nativeapp.ui.ExchangeStub
import com.brilelia.stubs.camera.StandInCamera
import com.brilelia.stubs.camera.StandInCaptureSession
import com.brilelia.stubs.camera.StandInImageConversion
import com.brilelia.stubs.camera.StandInImageReader
import com.brilelia.stubs.camera.StandInSurfaceImage
import com.brilelia.stubs.camera.StandInSurfaceView
import com.brilelia.stubs.signin.FacebookAppStandIn
import com.facebook.FacebookSdk
import com.facebook.login.LoginManager
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.Shadows.shadowOf
import android.app.Application
import me.didit.sdk.DiditSdk
import me.didit.sdk.DiditSdkState
import me.didit.sdk.TestBackend

/**
 * The app from its launcher activity against the exchange replacement: registration from the
 * referral link, sign-in, recovery, Facebook sign-in and registration (on the Facebook app's stand-in of
 * stubs/signin), the idle limit, the root tabs, the Trade tab's market sheet, the routes, feedback
 * and KYC through the SDK's camera screens (on the stand-in cameras of stubs/camera). The launch goes through the
 * manifest (GabbarApplication, MainActivity).
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h820dp")
class MainActivityTest {
    /**
     * The empty rule launches nothing itself; the test starts activities through ActivityScenario,
     * and the rule inspects whatever composition is showing.
     */
    @get:Rule val compose = createEmptyComposeRule()
    // The kept-running replacement of the screen tests, so that no socket the app keeps open outlives its server.
    private val server = ExchangeStub.use()
    /**
     * Application context, used for the package manager, the session store and the permission
     * grants.
     */
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Set only by launch; stop checks whether it was initialized, so a test that fails before
     * launching still cleans up.
     */
    private lateinit var scenario: ActivityScenario<Activity>

    @Before
    fun start() {
        // Clearing the stored session means every test starts signed out unless it establishes a
        // session itself.
        SessionRepository.get(context).clear()
    }

    @After
    fun stop() {
        // The Facebook SDK keeps its signed-in user in static state, which outlives the test's app.
        if (FacebookSdk.isInitialized()) LoginManager.getInstance().logOut()
        // Called after every test, whether or not it started a verification.
        DiditSdk.cancelVerification()
        if (::scenario.isInitialized) scenario.close()
        // Cleared here so the hosts system property does not carry over into the next test.
        System.clearProperty("brilelia.hosts")
    }

    private fun launch(link: String? = null) {
        // The package manager's launcher intent goes through the manifest. requireNotNull fails at
        // once if the package declares no launcher.
        val intent = requireNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName))
        // A link turns the same launcher intent into ACTION_VIEW with the link as data, the way a
        // deep link arrives, while keeping its target component.
        if (link != null) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link))
        scenario = ActivityScenario.launch(intent)
    }

    /**
     * Matches substrings, so a short label such as "Markets" is also found inside longer texts;
     * true as soon as any node matches.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /**
     * waitUntil throws after 15 seconds, which fails the test at the first screen that never
     * appears.
     */
    private fun waitFor(text: String) = compose.waitUntil(15_000) { shown(text) }

    /**
     * Scrolls first because a field may sit below the visible part of the 400x820dp screen.
     */
    private fun type(tag: String, text: String) = compose.onNodeWithTag(tag).performScrollTo().performTextInput(text)

    private fun submit() = compose.onNodeWithTag("auth-submit").performScrollTo().performClick()

    private fun enterCode(email: String) {
        waitFor("Enter the verification code")
        // getValue throws if the server never issued a code for this address, so a skipped code
        // step fails here.
        type("auth-code", server.accounts.codes.getValue(email))
        submit()
    }

    private fun signIn(email: String, password: String) {
        compose.onNodeWithTag("auth-intro-login").performClick()
        type("auth-email", email)
        type("auth-password", password)
        submit()
        enterCode(email)
        // "Markets" showing is taken as proof that sign-in finished.
        waitFor("Markets")
    }

    @Test
    fun registersFromTheReferralLinkWithAnEmailCode() {
        // The ref query parameter must reach the created account; it is asserted against the
        // server record below.
        launch("com.brilelia.nativeapp://onboarding/register?ref=FRIEND42")
        waitFor("Create your account")
        type("auth-name", "Asha Rao")
        type("auth-email", "asha@example.com")
        type("auth-phone", "9876543210")
        type("auth-password", "Str0ng!Passw0rd")
        type("auth-confirm-password", "Str0ng!Passw0rd")
        submit()
        enterCode("asha@example.com")
        // A new account goes on to identity verification.
        waitFor("Identity verification")
        val account = server.accounts.find("asha@example.com")!!
        assertEquals("FRIEND42", account.referral)
        assertEquals("9876543210", account.phone)
        // The stored session's userId must equal the server account's id, showing the app kept the
        // session the server issued.
        assertEquals(account.id, SessionRepository.get(context).session.value?.userId)
    }

    @Test
    fun aWrongPasswordIsRefusedWithTheServerMessageThenTheRightOneSignsIn() {
        val account = server.accounts.open("ravi@example.com", "Corr3ct!Horse", "Ravi")
        launch()
        compose.onNodeWithTag("auth-intro-login").performClick()
        type("auth-email", "ravi@example.com")
        type("auth-password", "wrong-password")
        submit()
        // The server's refusal text must appear. Only the password field is cleared afterwards, so
        // the email typed earlier is reused.
        waitFor("Incorrect email or password.")
        compose.onNodeWithTag("auth-password").performTextClearance()
        type("auth-password", "Corr3ct!Horse")
        submit()
        enterCode("ravi@example.com")
        waitFor("Markets")
        assertEquals(account.id, SessionRepository.get(context).session.value?.userId)
    }

    /** Taps Facebook and lets the stand-in Facebook app answer as [user] (null: the user cancels). */
    private fun facebook(user: String?) {
        // The phone granted the app the internet access it asks for when it was installed.
        shadowOf(context as Application).grantPermissions(Manifest.permission.INTERNET)
        // Installed before the tap so the Facebook sign-in request is answered by
        // FacebookAppStandIn.
        FacebookAppStandIn.install(context)
        // Tokens are built per requested user from the server's identity credentials for
        // "facebook".
        FacebookAppStandIn.tokens = { server.accounts.identityCredential("facebook", "", it) }
        FacebookAppStandIn.user = user
        compose.onNodeWithTag("auth-social-Facebook").performScrollTo().performClick()
        // Polls on the activity until FacebookAppStandIn.answer reports that it has replied.
        compose.waitUntil(15_000) { var answered = false; scenario.onActivity { answered = FacebookAppStandIn.answer(it) }; answered }
    }

    @Test
    fun signsInWithTheFacebookApp() {
        val account = server.accounts.open("farah@example.com", "Corr3ct!Horse", "Farah")
        launch()
        compose.onNodeWithTag("auth-intro-login").performClick()
        facebook("farah@example.com")
        waitFor("Markets")
        assertEquals(account.id, SessionRepository.get(context).session.value?.userId)
    }

    @Test
    fun facebookCancelAndAnUnknownUserSignNobodyInThenRegistrationKeepsTheReferral() {
        launch()
        compose.onNodeWithTag("auth-intro-login").performClick()
        facebook(null)
        // After a cancel, no session may exist and no Facebook sign-in screen may remain.
        compose.waitForIdle()
        assertEquals(null, SessionRepository.get(context).session.value)
        assertEquals(false, shown("Facebook sign-in"))
        facebook("noor.new@example.com")
        // An address with no account is refused with the server's message instead of creating an
        // account from the sign-in tab.
        waitFor("No account uses this sign-in. Register first.")
        compose.onNodeWithTag("auth-tab-register").performClick()
        // The referral is typed on the register tab before the second Facebook attempt, and the
        // created account must carry it.
        type("auth-referral", "FRIEND42")
        facebook("noor.new@example.com")
        waitFor("Identity verification")
        val account = server.accounts.find("noor.new@example.com")!!
        assertEquals("FRIEND42", account.referral)
        assertEquals(account.id, SessionRepository.get(context).session.value?.userId)
    }

    @Test
    fun recoversAndResetsAPasswordThenSignsInWithIt() {
        server.accounts.open("mira@example.com", "Old!Passw0rd", "Mira")
        launch()
        compose.onNodeWithTag("auth-intro-login").performClick()
        // onLast picks the last of the nodes that show this text.
        compose.onAllNodes(hasText("Forgot password?")).onLast().performScrollTo().performClick()
        type("auth-email", "mira@example.com")
        submit()
        enterCode("mira@example.com")
        waitFor("Choose a new password")
        type("auth-new-password", "N3w!Passw0rdX")
        type("auth-confirm-new-password", "N3w!Passw0rdX")
        submit()
        waitFor("Password reset. Sign in with your new password.")
        // Cleared so the address is not added to whatever the field already holds after the reset.
        compose.onNodeWithTag("auth-email").performTextClearance()
        type("auth-email", "mira@example.com")
        type("auth-password", "N3w!Passw0rdX")
        submit()
        enterCode("mira@example.com")
        waitFor("Markets")
    }

    @Test
    fun aDayIdleEndsTheSessionWithTheNoticeAndReturnsToLogin() {
        server.accounts.open("lena@example.com", "Corr3ct!Horse", "Lena")
        launch()
        signIn("lena@example.com", "Corr3ct!Horse")
        // 25 hours is more than a day of idle time. The user interaction after the jump is what
        // this test relies on to bring up the expiry notice.
        ShadowSystemClock.advanceBy(Duration.ofHours(25))
        scenario.onActivity { it.onUserInteraction() }
        waitFor("Session expired")
        waitFor(SessionEnd.Inactive.message)
        // onLast picks the last of the nodes labelled "Log in".
        compose.onAllNodes(hasText("Log in")).onLast().performClick()
        waitFor("Welcome back")
        assertEquals(null, SessionRepository.get(context).session.value)
    }

    @Test
    fun eachRootTabOpensItsScreen() {
        signedIn("omar@example.com")
        // The tab labels can also appear as text elsewhere on the screen, so the last matching
        // node is clicked.
        compose.onAllNodes(hasText("Markets")).onLast().performClick()
        waitFor("Last price")
        // Each pair is a tab label and a text that proves its screen opened.
        for ((tab, shown) in listOf("Trade" to "Buy BTC", "Forex" to "Spread", "Assets" to "Your assets", "Home" to "Quick access")) {
            compose.onAllNodes(hasText(tab)).onLast().performClick()
            waitFor(shown)
        }
    }

    @Test
    fun aPairIsChosenFromTheTradeTabsMarketSheet() {
        signedIn("sol@example.com")
        compose.onAllNodes(hasText("Trade")).onLast().performClick()
        waitFor("Buy BTC")
        compose.onNodeWithTag("spot-pair").performClick()
        // First wait until XRP is listed, so the market list has loaded before filtering.
        compose.waitUntil(15_000) { compose.onAllNodes(hasTestTag("market-XRP_USDT")).fetchSemanticsNodes().isNotEmpty() }
        // The search field is chosen as the text input inside the dialog, not any field on the
        // Trade screen behind it.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("sol")
        // XRP disappearing proves the "sol" filter took effect before SOL is chosen.
        compose.waitUntil(15_000) { compose.onAllNodes(hasTestTag("market-XRP_USDT")).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithTag("market-SOL_USDT").performClick()
        waitFor("Buy SOL")
    }

    private fun signedIn(email: String) {
        val account = server.accounts.open(email, "Corr3ct!Horse", "Zed")
        // The session comes straight from the server, skipping the sign-in screens; the app is
        // launched afterwards so it starts signed in on Home.
        SessionRepository.get(context).establish(server.accounts.session(account))
        launch()
        waitFor("Quick access")
    }

    /** Opens [title] from Services (from Home's More, back from any other screen), through the Account Center hub when [hub]. */
    private fun open(title: String, hub: Boolean = false) {
        // Up to three tries to reach Services: stop once its search field shows, tap More when on
        // Home, otherwise press back. If none of the tries gets there, the search lookup below
        // fails.
        for (press in 1..3) {
            if (compose.onAllNodes(hasText("Search services")).fetchSemanticsNodes().isNotEmpty()) break
            if (compose.onAllNodes(hasText("Quick access")).fetchSemanticsNodes().isNotEmpty()) compose.onNodeWithText("More").performClick()
            else scenario.onActivity { (it as ComponentActivity).onBackPressedDispatcher.onBackPressed() }
        }
        // The search field is the input whose text contains its hint.
        val search = compose.onNode(hasSetTextAction() and hasText("Search services", substring = true))
        // Cleared first because an earlier open may have left a query in the field.
        search.performTextClearance()
        search.performTextInput(if (hub) "Account Center" else title)
        // Clickable nodes without a text-input action, so the search field, which now holds the
        // typed text, is never the one clicked.
        if (hub) compose.onAllNodes(hasText("Account Center") and hasClickAction() and !hasSetTextAction()).onFirst().performClick()
        compose.onAllNodes(hasText(title) and hasClickAction() and !hasSetTextAction()).onFirst().performClick()
    }

    /** Each route opened from Services (the Account Center's through its hub) shows its screen. */
    @Test
    fun eachRouteOpensItsScreen() {
        signedIn("zed@example.com")
        // Pairs of a service title and a text that only its screen shows.
        val services = listOf(
            "Deposit crypto" to "Select Asset", "Deposit INR" to "Fiat funding", "Withdraw crypto" to "Select Asset",
            "Transfer" to "Between your wallets", "Buy crypto" to "Express buy / sell", "Recurring purchases" to "New recurring purchase",
            "Transaction history" to "No transactions yet", "Forex" to "EUR/USD", "Convert" to "Convert", "P2P trading" to "My ads",
            "Copy trading" to "Copy trading is not available yet", "Easy Earn" to "Holdings", "Rewards hub" to "Available points",
            "Referral" to "Your referral code", "Announcements" to "New Earn products", "Research" to "Understanding stablecoins",
            "Advertiser centre" to "Advertiser centre is not available yet", "Fees" to "Fees and charges",
        )
        // These titles are reached through the Account Center hub instead of directly.
        val accountCenter = listOf(
            "Account information" to "Save profile", "Security" to "Change password", "Identity verification" to "Country of residence",
            "Account activity" to "No sign-ins recorded", "Settings" to "Reduce motion", "Privacy" to "Your data",
        )
        for ((title, shown) in services + accountCenter) {
            // The title is looked up among the keys of the accountCenter pairs to decide whether
            // the hub is needed.
            open(title, hub = title in accountCenter.toMap())
            waitFor(shown)
            // With the title as the message, checks that the route's screen replaced Services,
            // because the search field is gone.
            assertEquals(title, 0, compose.onAllNodes(hasText("Search services")).fetchSemanticsNodes().size)
        }
    }

    @Test
    fun feedbackWithARatingAndAScreenshotIsReadBackInHistory() {
        signedIn("fern@example.com")
        open("Feedback")
        // Opens the rating choice; its options are in a dialog list that is scrolled to "8 / 10"
        // before selecting it.
        compose.onNodeWithTag("choice-Recommendation rating").performClick()
        compose.onNode(hasScrollToIndexAction() and hasAnyAncestor(isDialog())).performScrollToNode(hasText("8 / 10"))
        compose.onNodeWithText("8 / 10").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Withdrawals were quick.")
        compose.onNodeWithText("Attach screenshot").performClick()
        // The content URI the picker result will carry.
        val screenshot = Uri.parse("content://media/picked/feedback.png")
        // Reading the URI returns a fixed eight-byte stream.
        shadowOf(context.contentResolver).registerInputStreamSupplier(screenshot) { byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A).inputStream() }
        // Answers the activity the app started for a result with RESULT_OK and the URI, as a
        // completed pick would.
        scenario.onActivity { shadowOf(it).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(screenshot)) } }
        waitFor("Replace screenshot")
        compose.onNodeWithText("Review feedback").performScrollTo().performClick()
        // The last clickable "Submit" is pressed.
        compose.onAllNodes(hasText("Submit") and hasClickAction()).onLast().performClick()
        waitFor("Feedback saved.")
        // Exactly one saved feedback must belong to the user. Its reference then has to appear in
        // the history line with the rating.
        val saved = server.content.feedback.single { it.userId == server.accounts.find("fern@example.com")!!.id }
        compose.onNodeWithText("Submissions").performClick()
        waitFor("8 / 10 · ${saved.reference}")
        compose.onNodeWithText("Withdrawals were quick.").assertExists()
        compose.onNodeWithText("Screenshot attached").assertExists()
    }

    /**
     * White, with a [colour] rectangle of [width] x [height] px whose centre is [top] of the way down,
     * lined in light grey every fourth row as print and features show to a camera.
     */
    private fun picture(colour: Int, width: Int, height: Int, top: Float): Bitmap =
        Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888).apply {
            // Example: a 260x164 rectangle at 0.5 starts at x = (480 - 260) / 2 = 110 and y = 320
            // - 82 = 238. A 200x200 rectangle at 0.4 starts at x = 140, y = 156.
            eraseColor(Color.WHITE)
            // A row index divisible by 4 is grey: rows 0, 4, 8 and so on of the rectangle.
            val lined = IntArray(width * height) { if (it / width % 4 == 0) Color.rgb(200, 200, 200) else colour }
            setPixels(lined, 0, width, (480 - width) / 2, (640 * top).toInt() - height / 2, width, height)
        }

    /** Waits for [condition] with the device clock and the screens' clock following real time (camera frames, capture delays). */
    private fun awaitLive(timeoutMs: Long = 30_000, condition: () -> Boolean) {
        val start = System.nanoTime()
        var synced = 0L
        while (!condition()) {
            // Real milliseconds since the wait began. check fails the test once the timeout is
            // reached.
            val real = (System.nanoTime() - start) / 1_000_000
            check(real < timeoutMs) { "Condition not met within $timeoutMs ms" }
            if (real > synced) {
                // Both clocks move by the real time passed since the last sync, so delays measured
                // by either clock elapse as in real time.
                ShadowSystemClock.advanceBy(Duration.ofMillis(real - synced))
                compose.mainClock.advanceTimeBy(real - synced)
                synced = real
            }
            compose.waitForIdle()
            // The host draws no frames of its own: the screen is drawn as the display would.
            ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).forEach {
                // Each resumed activity's view tree is drawn into a throwaway bitmap of its own
                // size.
                it.window.decorView.run { draw(Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888))) }
            }
            // Short sleep so real time passes between polls.
            Thread.sleep(20)
        }
    }

    private fun tap(label: String) {
        val button = hasText(label) and hasClickAction()
        // awaitLive is used instead of waitUntil so the clocks keep moving while the button is
        // awaited.
        awaitLive { compose.onAllNodes(button).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(button).onFirst().performClick()
    }

    /**
     * From the Account Center's Identity verification, with the stand-in cameras holding an ID card
     * (back) and a face of [face]'s colour (front): the address, then the SDK's screens on the exchange's
     * workflow, the card's front and back photographed and uploaded, the selfie taken by the face
     * detection, until the app shows [outcome].
     */
    private fun verifyWithTheCameras(email: String, face: Int, outcome: String) {
        // The KYC verification for this test runs against TestBackend.backend.
        server.kyc.verification = TestBackend.backend
        shadowOf(context as Application).grantPermissions(Manifest.permission.CAMERA)
        // The back camera sees the card picture and the front camera sees the face picture.
        StandInCamera.install(context, picture(CARD, 260, 164, 0.5f), picture(face, 200, 200, 0.4f))
        signedIn(email)
        open("Identity verification", hub = true)
        waitFor("Save address and continue")
        compose.onNode(hasSetTextAction()).performTextInput("12 Harbour Road, Fort, Mumbai 400001")
        compose.onNodeWithText("Save address and continue").performClick()
        // Waits until the SDK reports Ready after the address was saved.
        TestBackend.awaitMain { compose.waitForIdle(); DiditSdk.state.value == DiditSdkState.Ready }
        // The app has only requested the SDK's activity; the test launches that intent itself and
        // closes it when the block ends.
        ActivityScenario.launch<Activity>(shadowOf(context as Application).nextStartedActivity).use {
            // The SDK's screens are tapped in this order, each tap waiting for its button.
            for (label in listOf("Start", "ID card", "Continue", "Take a photo of the front")) tap(label)
            for (side in listOf("front", "back")) {
                // The detection captures the card once it sits in the guide frame.
                awaitLive { shown("Check your photo") }
                tap("Confirm")
                // Only after the front is confirmed is the back requested.
                if (side == "front") tap("Scan the back")
            }
            // The face step's introduction, then the selfie (captured once the detection holds the face), then the result.
            val next = hasText("Continue") and hasClickAction()
            awaitLive(60_000) {
                // Clicks any "Continue" that appears until the outcome text shows, waiting up to
                // 60 seconds.
                if (compose.onAllNodes(next).fetchSemanticsNodes().isNotEmpty()) compose.onAllNodes(next).onFirst().performClick()
                shown(outcome)
            }
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = [StandInCaptureSession::class, StandInImageReader::class, StandInSurfaceImage::class, StandInSurfaceView::class, StandInImageConversion::class])
    fun identityIsVerifiedThroughTheCameras() {
        // Here the face rectangle has the same colour as the card.
        verifyWithTheCameras("kyc@example.com", CARD, "Your identity is verified.")
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = [StandInCaptureSession::class, StandInImageReader::class, StandInSurfaceImage::class, StandInSurfaceView::class, StandInImageConversion::class])
    fun aSelfieOfAnotherFaceIsDeclined() {
        // A face rectangle in a different colour from the card must end in a decline.
        verifyWithTheCameras("other@example.com", Color.rgb(180, 40, 40), "Your verification was not approved.")
    }

    private companion object {
        /**
         * Shared by the card picture and the matching face in the approving test.
         */
        val CARD = Color.rgb(20, 60, 160)
    }
}
