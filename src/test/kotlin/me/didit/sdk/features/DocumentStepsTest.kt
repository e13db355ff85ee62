/*
 * Covers the document capture, Document AI and ID lookup steps. open defines a workflow with
 * config and creates a session on the backend, and resume starts the SDK on that session and
 * launches VerificationActivity past its start screen. pick supplies generated PNG bytes through a
 * registered content URI as the answer to the SDK's GET_CONTENT request. Tests then use awaitMain
 * to wait until the backend session's currentStep moves on, and where the screen must follow they
 * wait for text or the coordinator's step. Because resume starts a fresh verification on an
 * existing session, a test can close the activity, cancel, and check where the flow picks up.
 */
package me.didit.sdk.features

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.UUID
import me.didit.sdk.DiditSdk
import me.didit.sdk.DiditSdkState
import me.didit.sdk.R
import me.didit.sdk.TestBackend
import me.didit.sdk.TestBackend.awaitMain
import me.didit.sdk.TestBackend.backend
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.VerificationActivity
import me.didit.sdk.ui.flow.FlowState
import me.didit.sdk.ui.flow.VerificationCoordinator
import androidx.lifecycle.ViewModelProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The document and Document AI steps, from the SDK's activity against the verification stub. */
@RunWith(AndroidJUnit4::class)
class DocumentStepsTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * The application context is used both for string resources and for the content resolver that
     * pick registers URIs on.
     */
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun setUp() {
        backend
        // Touching backend before initialize makes sure it is set up before the SDK sends its
        // first request.
        DiditSdk.initialize(context)
    }

    @After
    fun tearDown() = DiditSdk.cancelVerification()

    private fun string(id: Int, vararg args: Any) = context.getString(id, *args)

    /** Opens the SDK on a new session of [steps] and goes past the start screen. */
    private fun open(steps: List<String>, config: Map<String, Any?>): Pair<com.brilelia.stubs.verification.Session, ActivityScenario<VerificationActivity>> {
        // A random workflow id and user id keep each test's workflow and session apart on the
        // backend.
        val flow = backend.sessions.defineWorkflow("wf-" + UUID.randomUUID(), steps, config)
        val session = backend.sessions.create(flow.id, "user-" + UUID.randomUUID())
        return session to resume(session)
    }

    /** Opens the SDK on [session] and goes past the start screen. */
    private fun resume(session: com.brilelia.stubs.verification.Session): ActivityScenario<VerificationActivity> {
        // The result callback is left empty because these tests check the backend session rather
        // than caller results.
        DiditSdk.startVerification(session.token) { }
        // Launching only after loading ends makes the activity open on the loaded session rather
        // than a loading state.
        awaitMain { DiditSdk.state.value !is DiditSdkState.Loading }
        val scenario = ActivityScenario.launch(VerificationActivity::class.java)
        // Tapping continue leaves the start screen, so callers begin on the first step.
        compose.onNodeWithText(string(R.string.start_continue)).performClick()
        compose.waitForIdle()
        return scenario
    }

    /** A picture of [width]x[height]: white, with a dark card in the middle. */
    private fun picture(width: Int, height: Int): ByteArray {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            drawColor(Color.WHITE)
            // The card spans the middle half on each axis; for a 640 by 400 picture it runs from
            // (160, 100) to (480, 300).
            drawRect(width / 4f, height / 4f, width * 3 / 4f, height * 3 / 4f, Paint().apply { color = Color.rgb(20, 60, 160) })
        }
        // PNG at quality 100 keeps the pixels exactly as drawn.
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    /** Taps the upload card, chooses the photo library and picks [data]. */
    private fun pick(scenario: ActivityScenario<VerificationActivity>, data: ByteArray) {
        compose.onNode(hasText(string(R.string.document_choose_from_device)) and hasClickAction()).performClick()
        compose.onNodeWithText(string(R.string.document_photo_library)).performClick()
        compose.waitForIdle()
        // A new URI for each pick keeps a later registration from replacing an earlier one.
        val uri = Uri.parse("content://media/picked/" + UUID.randomUUID())
        shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(data) }
        // The library choice must have started a GET_CONTENT request, which is answered with the
        // registered URI.
        scenario.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        compose.waitForIdle()
    }

    private fun step(scenario: ActivityScenario<VerificationActivity>): SessionCurrentStep? {
        var step: SessionCurrentStep? = null
        // Null whenever the coordinator is not in a step state.
        scenario.onActivity { step = (ViewModelProvider(it)[VerificationCoordinator::class.java].flowState.value as? FlowState.Step)?.step }
        return step
    }

    /**
     * Only the Spanish ID card is allowed, with upload as the only capture method, so the step
     * offers the upload card.
     */
    private val idCardUpload = mapOf(
        "documents_allowed" to mapOf("ESP" to mapOf("ID" to mapOf("enabled" to 1))),
        "image_capture_methods_allowed" to listOf("UPLOAD"),
    )

    @Test
    fun pickedIdCardGoesFrontThenBackOnResumeThenToTheNextStep() {
        val (session, first) = open(listOf("OCR", "PHONE"), idCardUpload)

        pick(first, picture(640, 400))
        compose.onNodeWithText(string(R.string.document_confirm)).performClick()
        // Confirming the front moves the backend session to OCR_BACK.
        awaitMain { session.currentStep == "OCR_BACK" }
        // Leaving and verifying again resumes at the back of the document the front named.
        first.close()
        // Cancelling ends this verification so resume can start a new one on the same session.
        DiditSdk.cancelVerification()
        val scenario = resume(session)
        // After resuming, the back upload screen shows without any front to upload again.
        compose.waitUntil(5_000) { compose.onAllNodesWithText(string(R.string.document_upload_back_title)).fetchSemanticsNodes().isNotEmpty() }

        pick(scenario, picture(640, 400))
        compose.onNodeWithText(string(R.string.document_confirm)).performClick()
        awaitMain { session.currentStep == "PHONE" }
        // The backend reaching PHONE comes first; the coordinator is then expected to move to the
        // phone step too.
        compose.waitUntil(10_000) { step(scenario) == SessionCurrentStep.PHONE }
    }

    @Test
    fun pictureUnderTheMinimumSizeShowsItsError() {
        val (session, scenario) = open(listOf("OCR"), idCardUpload)

        // A 200 by 120 picture is expected to fail the size check with the too-small error.
        pick(scenario, picture(200, 120))

        compose.onNodeWithText(string(R.string.upload_error_image_too_small)).assertExists()
        // The refused picture leaves the backend session on OCR.
        assertEquals("OCR", session.currentStep)
    }

    @Test
    fun documentAiTakesAFileAndTheSessionMovesOn() {
        // One invoice document with a required numeric total field, allowing image/jpeg files.
        val (session, scenario) = open(
            listOf("DOCUMENT_AI", "AML"),
            mapOf("document_ai_documents" to listOf(mapOf(
                "document_key" to "invoice",
                "title" to "Invoice",
                "fields" to listOf(mapOf("key" to "total", "name" to "total_amount", "type" to "number", "required" to true)),
                "allowed_file_types" to listOf("image/jpeg"),
            ))),
        )

        pick(scenario, picture(640, 400))
        compose.onNodeWithText(string(R.string.document_confirm)).performClick()

        // DOCUMENT_AI then AML finishes the workflow, and the done screen is expected next.
        awaitMain { session.currentStep == "FINISHED" }
        compose.waitUntil(10_000) { compose.onAllNodesWithText(string(R.string.done_continue)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun documentAiRefusesAFileTypeTheDocumentDoesNotAllow() {
        // Only PDF is allowed, so the picked image is expected to be refused.
        val (session, scenario) = open(
            listOf("DOCUMENT_AI"),
            mapOf("document_ai_documents" to listOf(mapOf("document_key" to "invoice", "title" to "Invoice", "allowed_file_types" to listOf("application/pdf")))),
        )

        pick(scenario, picture(640, 400))
        compose.onNodeWithText(string(R.string.document_confirm)).performClick()

        compose.waitUntil(10_000) { compose.onAllNodesWithText(string(R.string.document_ai_retry_unsupported_file), substring = true).fetchSemanticsNodes().isNotEmpty() }
        // The refusal leaves the backend session on DOCUMENT_AI.
        assertEquals("DOCUMENT_AI", session.currentStep)
    }

    @Test
    fun idLookupMatchesARegisteredRecord() {
        // Registers one Spanish record whose document number the lookup can match.
        backend.idMethods.register["ESP"] = mutableListOf(mapOf("document_number" to "12345678Z"))
        val lookup = mapOf("enabled" to true, "needs_selfie" to false, "request_fields" to listOf(mapOf("key" to "document_number", "label" to "Document number", "required" to true)))
        // Adds an enabled Spanish ID lookup that needs no selfie to the ID upload config.
        val (session, _) = open(listOf("OCR", "PHONE"), idCardUpload + ("id_verification_methods" to mapOf("ESP" to mapOf("id_lookup" to lookup))))

        compose.onNodeWithText(string(R.string.id_methods_entry_lookup_row)).performScrollTo().performClick()
        // The lookup form has a single text field, the required document number.
        compose.onNode(hasSetTextAction()).performTextInput("12345678Z")
        compose.onNodeWithText(string(R.string.common_continue)).performClick()

        // A matching record completes the document step, and the backend moves on to PHONE.
        awaitMain { session.currentStep == "PHONE" }
    }
}
