/*
 * Exercises the SDK's public entry points against the test backend. Each test starts verification
 * either by session token or by workflow id. It then waits on the main looper until DiditSdk.state
 * leaves its loading or creating state, and checks the state, the session the backend recorded, or
 * the results the callback collected. Tests that open VerificationActivity tap Compose nodes found
 * by their string resources and read the VerificationCoordinator's flowState through
 * ViewModelProvider. All tests share DiditSdk's state, so setUp initializes it and tearDown
 * cancels whatever verification is still running.
 */
package me.didit.sdk

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.UUID
import java.util.concurrent.TimeUnit
import me.didit.sdk.TestBackend.awaitMain
import me.didit.sdk.TestBackend.backend
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.VerificationActivity
import me.didit.sdk.ui.flow.FlowState
import me.didit.sdk.ui.flow.VerificationCoordinator
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The SDK's start, its host activity and the flow shell against the verification backend stub. */
@RunWith(AndroidJUnit4::class)
class VerificationFlowTest {
    /**
     * The empty rule launches no activity of its own; tests launch VerificationActivity through
     * ActivityScenario, and the rule finds that activity's composition.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * JUnit builds a fresh instance for each test, so this list starts empty every time and holds
     * only the callbacks of that test.
     */
    private val results = mutableListOf<VerificationResult>()

    @Before
    fun setUp() {
        backend // hosts set before the SDK sends anything
        DiditSdk.initialize(ApplicationProvider.getApplicationContext())
    }

    /**
     * Cancelling here keeps a session started by one test from still being active when the next
     * test starts the SDK.
     */
    @After
    fun tearDown() = DiditSdk.cancelVerification()

    /**
     * A random suffix gives every call its own workflow, so sessions from different tests never
     * share one.
     */
    private fun workflow(vararg steps: String) =
        backend.sessions.defineWorkflow("wf-" + UUID.randomUUID(), steps.toList())

    private fun string(id: Int) = ApplicationProvider.getApplicationContext<android.content.Context>().getString(id)

    /**
     * Any state other than Ready once loading ends, such as an Error, fails the assertion here and
     * stops the test.
     */
    private fun startWithToken(token: String) {
        DiditSdk.startVerification(token) { results += it }
        awaitMain { DiditSdk.state.value !is DiditSdkState.Loading }
        assertEquals(DiditSdkState.Ready, DiditSdk.state.value)
    }

    @Test
    fun workflowIdCreatesASessionOnTheBackend() {
        val flow = workflow("OCR", "LIVENESS", "AML")
        DiditSdk.startVerification(workflowId = flow.id, vendorData = "user-7") { results += it }
        // Starting by workflow id goes through CreatingSession rather than Loading, so the wait is
        // on that state instead.
        awaitMain { DiditSdk.state.value !is DiditSdkState.CreatingSession }

        assertEquals(DiditSdkState.Ready, DiditSdk.state.value)
        // The token the SDK now holds must match a session the backend created; the !! fails the
        // test if it does not.
        val session = backend.sessions.byToken(DiditSdk.sessionToken)!!
        assertEquals(flow.id, session.workflow.id)
        assertEquals("user-7", session.vendorData)
        assertEquals(session.id, DiditSdk.getSessionId())
        // The session opens on the first step of the workflow, OCR in this case.
        assertEquals(SessionCurrentStep.OCR, DiditSdk.getSessionStepData()!!.currentStep)
    }

    @Test
    fun unknownWorkflowReportsTheServerMessage() {
        DiditSdk.startVerification(workflowId = "no-such-workflow") { results += it }
        awaitMain { DiditSdk.state.value !is DiditSdkState.CreatingSession }

        // The error state carries the backend's message text as it was returned.
        assertEquals(DiditSdkState.Error("Workflow not found."), DiditSdk.state.value)
    }

    @Test
    fun vendorOutOfAttemptsIsRetryBlocked() {
        val flow = workflow("OCR")
        // Three sessions already Declined for the same vendor data; the expected failure names the
        // last of them, declined[2], with status DECLINED.
        val declined = List(3) { backend.sessions.create(flow.id, "user-11").apply { status = "Declined" } }
        DiditSdk.startVerification(workflowId = flow.id, vendorData = "user-11") { results += it }
        // No state is awaited here, because the test expects the refusal to reach the caller as a
        // callback result.
        awaitMain { results.isNotEmpty() }

        assertEquals(
            listOf(VerificationResult.Failed(VerificationError.RetryBlocked, SessionData(declined.last().id, VerificationStatus.DECLINED))),
            results,
        )
    }

    @Test
    fun activityOpensOnStartAndContinuesToTheFirstStep() {
        val session = backend.sessions.create(workflow("PHONE", "OCR").id, "user-8")
        startWithToken(session.token)

        val scenario = ActivityScenario.launch(VerificationActivity::class.java)
        val continueText = string(R.string.start_continue)
        compose.onNodeWithText("terms of service and the privacy notice", substring = true).assertExists()
        compose.onNodeWithText(continueText).performClick()
        compose.waitForIdle()

        // The continue button being gone shows that the start screen was left.
        compose.onNodeWithText(continueText).assertDoesNotExist()
        scenario.onActivity { activity ->
            val state = ViewModelProvider(activity)[VerificationCoordinator::class.java].flowState.value
            assertEquals(SessionCurrentStep.PHONE, (state as FlowState.Step).step)
        }
        // The click event reaches the backend asynchronously, so the test polls for it before
        // reading its step field.
        awaitMain { session.events.any { it["event_type"] == "BUTTON_CLICKED" } }
        assertEquals("START_KYC", session.events.first { it["event_type"] == "BUTTON_CLICKED" }["step"])
    }

    @Test
    fun finishedSessionReportsItsDecisionToTheCaller() {
        val session = backend.sessions.create(workflow("AML").id, "user-10")
        startWithToken(session.token)

        ActivityScenario.launch(VerificationActivity::class.java)
        // With AML as the only step, the activity is expected to open straight on the done screen,
        // whose button ends the flow.
        compose.onNodeWithText(string(R.string.done_continue)).performClick()
        compose.waitForIdle()

        assertEquals(listOf(VerificationResult.Completed(SessionData(session.id, VerificationStatus.APPROVED))), results)
        // Once the result has been delivered, the SDK is back at Idle.
        assertEquals(DiditSdkState.Idle, DiditSdk.state.value)
    }

    @Test
    fun aCallerThatStartsAgainFromItsResultGetsTheNextResultToo() {
        val first = backend.sessions.create(workflow("AML").id, "user-12")
        val next = backend.sessions.create(workflow("AML").id, "user-12")
        // The first callback starts a second verification from inside itself, so the second start
        // runs while the first result is still being delivered.
        DiditSdk.startVerification(first.token) { results += it; DiditSdk.startVerification(next.token) { results += it } }
        awaitMain { DiditSdk.state.value == DiditSdkState.Ready }
        // The first cancel delivers the first Cancelled result, and the nested start moves the
        // state back to Ready for the second session.
        DiditSdk.cancelVerification()
        awaitMain { DiditSdk.state.value == DiditSdkState.Ready }
        DiditSdk.cancelVerification()

        // Both results are Cancelled and arrive in start order, each carrying its own session id.
        assertEquals(listOf(first.id, next.id), results.map { (it as VerificationResult.Cancelled).session?.sessionId })
    }

    @Test
    fun expiredSessionShowsTheErrorScreen() {
        // Moving the backend clock back eight days makes the new session already expired; the
        // finally restores the clock even if create throws.
        TestBackend.clockShift = -TimeUnit.DAYS.toMillis(8)
        val session = try {
            backend.sessions.create(workflow("OCR").id, "user-9")
        } finally {
            TestBackend.clockShift = 0
        }
        startWithToken(session.token)

        ActivityScenario.launch(VerificationActivity::class.java)

        compose.onNodeWithText("Session Expired").assertExists()
    }
}
