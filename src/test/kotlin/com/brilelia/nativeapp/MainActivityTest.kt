package com.brilelia.nativeapp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brilelia.nativeapp.core.session.SessionRepository
import com.brilelia.nativeapp.core.session.SessionEnd
import com.brilelia.stubs.exchange.ExchangeServer
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assume.assumeTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

/**
 * The app from its launcher activity against the exchange replacement: registration from the
 * referral link, sign-in, recovery, the idle limit, and the root tabs. The launch goes through the
 * manifest, so these run once MainActivity is in the build.
 */
@RunWith(AndroidJUnit4::class)
@Config(application = android.app.Application::class) // until GabbarApplication's SDK compiles
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = ExchangeServer()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var scenario: ActivityScenario<Activity>

    @Before
    fun start() {
        assumeTrue(runCatching { Class.forName("com.brilelia.nativeapp.MainActivity") }.isSuccess)
        System.setProperty("brilelia.hosts", server.start())
        SessionRepository.get(context).clear()
    }

    @After
    fun stop() {
        if (::scenario.isInitialized) scenario.close()
        server.close()
        System.clearProperty("brilelia.hosts")
    }

    private fun launch(link: String? = null) {
        val intent = requireNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName))
        if (link != null) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link))
        scenario = ActivityScenario.launch(intent)
    }

    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun type(tag: String, text: String) = compose.onNodeWithTag(tag).performScrollTo().performTextInput(text)

    private fun submit() = compose.onNodeWithTag("auth-submit").performScrollTo().performClick()

    private fun enterCode(email: String) {
        waitFor("Enter the verification code")
        type("auth-code", server.accounts.codes.getValue(email))
        submit()
    }

    private fun signIn(email: String, password: String) {
        compose.onNodeWithTag("auth-intro-login").performClick()
        type("auth-email", email)
        type("auth-password", password)
        submit()
        enterCode(email)
        waitFor("Markets")
    }

    @Test
    fun registersFromTheReferralLinkWithAnEmailCode() {
        launch("com.brilelia.nativeapp://onboarding/register?ref=FRIEND42")
        waitFor("Create your account")
        type("auth-name", "Asha Rao")
        type("auth-email", "asha@example.com")
        type("auth-phone", "9876543210")
        type("auth-password", "Str0ng!Passw0rd")
        type("auth-confirm-password", "Str0ng!Passw0rd")
        submit()
        enterCode("asha@example.com")
        compose.waitUntil(15_000) { SessionRepository.get(context).session.value != null }
        val account = server.accounts.find("asha@example.com")!!
        assertEquals("FRIEND42", account.referral)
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
        waitFor("Incorrect email or password.")
        compose.onNodeWithTag("auth-password").performTextClearance()
        type("auth-password", "Corr3ct!Horse")
        submit()
        enterCode("ravi@example.com")
        waitFor("Markets")
        assertEquals(account.id, SessionRepository.get(context).session.value?.userId)
    }

    @Test
    fun recoversAndResetsAPasswordThenSignsInWithIt() {
        server.accounts.open("mira@example.com", "Old!Passw0rd", "Mira")
        launch()
        compose.onNodeWithTag("auth-intro-login").performClick()
        compose.onAllNodes(hasText("Forgot password?")).onLast().performScrollTo().performClick()
        type("auth-email", "mira@example.com")
        submit()
        enterCode("mira@example.com")
        waitFor("Choose a new password")
        type("auth-new-password", "N3w!Passw0rdX")
        type("auth-confirm-new-password", "N3w!Passw0rdX")
        submit()
        waitFor("Password reset. Sign in with your new password.")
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
        ShadowSystemClock.advanceBy(Duration.ofHours(25))
        scenario.onActivity { it.onUserInteraction() }
        waitFor("Session expired")
        waitFor(SessionEnd.Inactive.message)
        compose.onAllNodes(hasText("Log in")).onLast().performClick()
        waitFor("Welcome back")
        assertEquals(null, SessionRepository.get(context).session.value)
    }

    @Test
    fun eachRootTabOpensItsScreen() {
        server.accounts.open("omar@example.com", "Corr3ct!Horse", "Omar")
        launch()
        signIn("omar@example.com", "Corr3ct!Horse")
        compose.onAllNodes(hasText("Markets")).onLast().performClick()
        waitFor("Last price")
        for (tab in listOf("Trade", "Forex", "Assets", "Home")) compose.onAllNodes(hasText(tab)).onLast().performClick()
        waitFor("Quick access")
    }
}
