/*
 * Drives ConnectedKycScreen end to end against a fresh ExchangeServer, whose hosts go out through
 * the brilelia.hosts system property before any view model is built. The test opens an account,
 * establishes its session, waits for the screen to ask for an address and saves one. It then waits
 * for DiditSdk to reach Ready. After that it checks four things: the SDK holds the token of the
 * one session the verification backend recorded for that account, the SDK sits at the OCR step,
 * the address reached the account, and the view model no longer keeps the token in its state.
 * Teardown cancels the SDK, clears the session and closes the server.
 */
package com.brilelia.nativeapp.ui

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brilelia.nativeapp.core.session.SessionRepository
import com.brilelia.nativeapp.feature.account.KycViewModel
import com.brilelia.nativeapp.ui.design.GabbarTheme
import com.brilelia.stubs.exchange.ExchangeServer
import me.didit.sdk.DiditSdk
import me.didit.sdk.DiditSdkState
import me.didit.sdk.TestBackend
import me.didit.sdk.models.session.SessionCurrentStep
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The KYC route against the exchange and verification replacements: address first, then the SDK starts with the exchange's token. */
@RunWith(AndroidJUnit4::class)
class KycRouteTest {
    @get:Rule val compose = createComposeRule()
    private val exchange = ExchangeServer()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun start() {
        System.setProperty("brilelia.hosts", exchange.start())
        // The exchange's KYC side is pointed at the same backend object that the test later reads
        // sessions from, so the token check compares like with like.
        exchange.kyc.verification = TestBackend.backend
    }

    @After
    fun stop() {
        DiditSdk.cancelVerification()
        SessionRepository.get(app).clear()
        exchange.close()
    }

    /** Network answers resume on the main looper; compose then recomposes. */
    private fun await(condition: () -> Boolean) = TestBackend.awaitMain { compose.waitForIdle(); condition() }

    @Test
    fun addressThenTheSdkStartsWithTheExchangesToken() {
        val account = exchange.accounts.open("kyc@example.com", "secret-1", "Asha Rao")
        SessionRepository.get(app).establish(exchange.accounts.session(account))
        val model = KycViewModel(app)
        compose.setContent { GabbarTheme { ConnectedKycScreen(model, true, {}, {}, {}, "IN") } }

        // Waits until the model both needs an address and has no request in flight, so the typed
        // text and the click land on the settled address form.
        await { model.state.value.requiresAddress && !model.state.value.busy }
        compose.onNode(hasSetTextAction()).performTextInput("12 Harbour Road, Fort, Mumbai 400001")
        compose.onNodeWithText("Save address and continue").performClick()
        await { DiditSdk.state.value == DiditSdkState.Ready }

        // single() fails if the backend recorded no attempt or more than one for this account, so
        // a duplicated start is caught here as well.
        val session = TestBackend.backend.sessions.attempts("exchange-kyc", account.id).single()
        assertEquals(session.token, DiditSdk.sessionToken)
        assertEquals(SessionCurrentStep.OCR, DiditSdk.getSessionStepData()!!.currentStep)
        assertEquals("12 Harbour Road, Fort, Mumbai 400001", account.address)
        // The token reaches the SDK but is not left in the model's state after the start.
        assertEquals(null, model.state.value.sessionToken)
    }
}
