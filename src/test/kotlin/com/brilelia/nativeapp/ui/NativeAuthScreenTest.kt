/*
 * Runs NativeAuthScreen inside a ComponentActivity against a fresh ExchangeServer, whose hosts go
 * out through the brilelia.hosts property before the AuthViewModel is taken from that activity's
 * ViewModelProvider. Tests fill tagged fields, submit, and wait up to ten seconds for text to
 * appear. One-time codes are read straight from the server's accounts.codes map, keyed by email.
 * The Google and passkey tests swap in CredentialServiceStandIn through Robolectric shadows and
 * compose the screen under a NativeIdentityClient given through LocalNativeIdentityClient. Each
 * answer is then built from the request the screen actually sends. Success is read from the
 * onSignedIn flag and the stored session's user id.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasText
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brilelia.nativeapp.core.session.SessionRepository
import com.brilelia.nativeapp.feature.account.AuthViewModel
import com.brilelia.nativeapp.ui.design.GabbarTheme
import com.brilelia.nativeapp.ui.design.GlassBackdrop
import com.brilelia.nativeapp.ui.design.GlassFinish
import com.brilelia.nativeapp.ui.design.GlassHost
import com.brilelia.stubs.exchange.ExchangeServer
import com.brilelia.stubs.signin.BotCheckStandIn
import com.brilelia.stubs.signin.CredentialServiceStandIn
import android.credentials.Credential
import androidx.compose.runtime.CompositionLocalProvider
import androidx.credentials.PublicKeyCredential
import org.json.JSONObject
import com.brilelia.nativeapp.feature.account.LocalNativeIdentityClient
import com.brilelia.nativeapp.feature.account.NativeIdentityClient
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The auth screen's guarded and social sign-ins against the exchange replacement (password sign-in, registration and recovery: MainActivityTest). */
@RunWith(AndroidJUnit4::class)
@Config(application = android.app.Application::class) // until GabbarApplication's SDK compiles
class NativeAuthScreenTest {
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private val server = ExchangeServer()
    private lateinit var auth: AuthViewModel
    /**
     * Set only by the screen's onSignedIn callback; each test instance starts it at false.
     */
    private var signedIn = false

    @Before
    fun start() {
        System.setProperty("brilelia.hosts", server.start())
        // The stored session is cleared before the view model is obtained, so the model starts
        // with no one signed in.
        SessionRepository.get(compose.activity).clear()
        auth = ViewModelProvider(compose.activity)[AuthViewModel::class.java]
    }

    @After
    fun stop() {
        server.close()
        // The property is removed after the server closes, so a later test does not pick up these
        // hosts.
        System.clearProperty("brilelia.hosts")
    }

    private fun show() = compose.setContent {
        GabbarTheme {
            GlassHost(false, false, 0, GlassFinish.Balanced, GlassBackdrop.Gold, false) {
                NativeAuthScreen(auth, onBack = {}, onSignedIn = { signedIn = true }, reason = AuthEntryReason.Resume)
            }
        }
    }

    /**
     * Scrolling first brings a field below the visible area into view before the text is typed.
     */
    private fun type(tag: String, text: String) = compose.onNodeWithTag(tag).performScrollTo().performTextInput(text)

    private fun submit() = compose.onNodeWithTag("auth-submit").performScrollTo().performClick()

    /**
     * Substring matching lets a longer status line still match; the wait gives up after 10,000 ms
     * and fails the test.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun enterCode(key: String) {
        waitFor("Enter the verification code")
        // getValue throws if the server issued no code for that key, which fails the test at this
        // step.
        type("auth-code", server.accounts.codes.getValue(key))
        submit()
    }

    @Test
    fun theBotCheckGuardsSignInUntilItsTokenArrives() {
        server.accounts.open("kiran@example.com", "Corr3ct!Horse", "Kiran")
        // Switched on after the account exists and before the screen is shown, so the first submit
        // meets the security verification.
        server.accounts.botCheck = true
        show()
        type("auth-email", "kiran@example.com")
        type("auth-password", "Corr3ct!Horse")
        submit()
        waitFor("Security verification")
        // The server produces the solution, and BotCheckStandIn receives it together with the
        // compose clock's advanceTimeBy, so time moves on the test's clock.
        BotCheckStandIn.solve(server.accounts.solveBotCheck(), compose.mainClock::advanceTimeBy)
        enterCode("kiran@example.com")
        waitFor("Signed in")
        assertTrue(signedIn)
    }

    @Test
    fun registersWithAPhoneNumberOfAnotherCountry() {
        show()
        // The form hands the model the country picked in its country dialog.
        compose.runOnIdle {
            // runOnIdle runs this on the UI thread once composition has settled, as a tap on the
            // form would.
            auth.mode("Register")
            auth.submit("tom@example.co.uk", "Str0ng!Passw0rd", "Tom Reed", "7911123456", "", "", country = "GB")
        }
        enterCode("tom@example.co.uk")
        compose.waitUntil(10_000) { server.accounts.find("tom@example.co.uk") != null }
        // The stored phone is the national number exactly as entered, without the GB calling code.
        assertEquals("7911123456", server.accounts.find("tom@example.co.uk")!!.phone)
    }

    private fun showWithIdentity() {
        // Built from the same activity the screen runs in.
        val identity = NativeIdentityClient(compose.activity)
        compose.setContent {
            CompositionLocalProvider(LocalNativeIdentityClient provides identity) {
                GabbarTheme {
                    GlassHost(false, false, 0, GlassFinish.Balanced, GlassBackdrop.Gold, false) {
                        NativeAuthScreen(auth, onBack = {}, onSignedIn = { signedIn = true }, reason = AuthEntryReason.Resume)
                    }
                }
            }
        }
    }

    @Test
    @Config(shadows = [CredentialServiceStandIn::class])
    fun googleSignInReachesTheAccountThroughSocialStartAndFinish() {
        val account = server.accounts.open("lena@example.com", "Corr3ct!Horse", "Lena")
        // The device's Google account vouches for the email in the ceremony's nonce.
        CredentialServiceStandIn.answer = { option ->
            val nonce = requireNotNull(GetSignInWithGoogleOption.createFrom(option.credentialRetrievalData).nonce)
            val token = server.accounts.identityCredential("google", nonce, account.email)
            Credential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, GoogleIdTokenCredential.Builder().setId(account.email).setIdToken(token).build().data)
        }
        showWithIdentity()
        compose.onNodeWithTag("auth-social-Google").performScrollTo().performClick()
        waitFor("Signed in")
        assertTrue(signedIn)
        // Checks the stored session belongs to the opened account, not only that the callback
        // fired.
        assertEquals(account.id, SessionRepository.get(compose.activity).session.value?.userId)
    }

    @Test
    @Config(shadows = [CredentialServiceStandIn::class])
    fun passkeySignInAsksForTheEmailFirstThenSignsIn() {
        val account = server.accounts.open("noor@example.com", "Corr3ct!Horse", "Noor")
        // The device's passkey signs the ceremony's challenge.
        CredentialServiceStandIn.answer = { option ->
            val request = JSONObject(option.credentialRetrievalData.getString("androidx.credentials.BUNDLE_KEY_REQUEST_JSON")!!)
            val assertion = JSONObject().put("id", "passkey-1").put("type", "public-key").put("challenge", request.getString("challenge")).toString()
            server.accounts.identityCredential("passkey", request.getString("challenge"), account.email, assertion)
            Credential(PublicKeyCredential.TYPE_PUBLIC_KEY_CREDENTIAL, PublicKeyCredential(assertion).data)
        }
        showWithIdentity()
        // No email has been typed yet; the button is pressed twice before the test waits for the
        // prompt asking for the account email.
        compose.onNodeWithTag("auth-passkey-button").performScrollTo().performClick()
        compose.onNodeWithTag("auth-passkey-button").performScrollTo().performClick()
        waitFor("Enter your account email.")
        type("auth-email", account.email)
        // With the email now in the field, the same button runs the passkey request whose answer
        // is set above.
        compose.onNodeWithTag("auth-passkey-button").performScrollTo().performClick()
        waitFor("Signed in")
        assertEquals(account.id, SessionRepository.get(compose.activity).session.value?.userId)
    }
}
