/*
 * Walks single verification steps through VerificationActivity. Each test defines a workflow with
 * optional config on the test backend, starts the SDK on a new session and launches the activity,
 * then taps text and types into editable fields. Results arrive on other threads, so await pumps
 * the main looper until a condition holds: text on screen, the coordinator's current step, or what
 * the backend recorded (codes, uploads, answers, status). Platform pieces the steps use, namely
 * the content resolver, activity results, permissions, the NFC adapter and IsoDep, are driven
 * through Robolectric shadows. ChipIsoDep passes chip commands to a PassportChip. setUp
 * initializes the SDK, and tearDown closes the scenario and cancels the verification.
 */
package me.didit.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.ExifInterface
import android.net.Uri
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.TagTechnology
import android.os.Bundle
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brilelia.stubs.verification.PassportChip
import com.brilelia.stubs.verification.Session
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity.IntentForResult
import org.robolectric.shadows.ShadowIsoDep
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** The SDK's phone, email, questionnaire and sandbox steps, run from VerificationActivity against the backend stub. */
@RunWith(AndroidJUnit4::class)
class VerificationStepsTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Set by launch; tearDown closes it, so a test that never calls launch or open would throw
     * there.
     */
    private lateinit var scenario: ActivityScenario<VerificationActivity>

    @Before
    fun setUp() {
        // Touching backend before initialize makes sure it is set up before the SDK's first
        // request.
        backend
        DiditSdk.initialize(ApplicationProvider.getApplicationContext())
    }

    @After
    fun tearDown() {
        scenario.close()
        DiditSdk.cancelVerification()
    }

    /**
     * Resolves a string resource with format arguments, so expected texts match what the screens
     * render for the same values.
     */
    private fun string(id: Int, vararg args: Any) = ApplicationProvider.getApplicationContext<Context>().getString(id, *args)

    /** Opens a session of a workflow of [steps] in VerificationActivity, on its start screen. */
    private fun launch(vararg steps: String, config: Map<String, Any?> = emptyMap()): Session {
        // A random workflow id and vendor data keep each test's session apart from every other on
        // the backend.
        val session = backend.sessions.create(backend.sessions.defineWorkflow("wf-" + UUID.randomUUID(), steps.toList(), config).id, "user-" + UUID.randomUUID())
        DiditSdk.startVerification(session.token) {}
        awaitMain { DiditSdk.state.value !is DiditSdkState.Loading }
        assertEquals(DiditSdkState.Ready, DiditSdk.state.value)
        // The activity starts only after the SDK is Ready, so it opens on the loaded session's
        // start screen.
        scenario = ActivityScenario.launch(VerificationActivity::class.java)
        return session
    }

    /** As [launch], then past the start screen. */
    private fun open(vararg steps: String, config: Map<String, Any?> = emptyMap()): Session =
        launch(*steps, config = config).also { tap(string(R.string.start_continue)) }

    /**
     * Waiting for idle after each click lets recomposition and state changes settle before the
     * next lookup.
     */
    private fun tap(text: String) {
        compose.onNodeWithText(text).performClick()
        compose.waitForIdle()
    }

    /**
     * field picks the editable node by its position in the tree: 0 is the first text field and 1
     * the second.
     */
    private fun type(text: String, field: Int = 0) {
        compose.onAllNodes(hasSetTextAction())[field].performTextInput(text)
        compose.waitForIdle()
    }

    /**
     * Returns null while the coordinator is in any state other than a step.
     */
    private fun step(): SessionCurrentStep? {
        var state: FlowState? = null
        scenario.onActivity { state = ViewModelProvider(it)[VerificationCoordinator::class.java].flowState.value }
        return (state as? FlowState.Step)?.step
    }

    /** Waits, running the UI and letting the main clock move on, until [condition] holds (answers arrive on other threads). */
    private fun await(condition: () -> Boolean) =
        compose.waitUntil(20_000) { Thread.sleep(10); ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS); condition() }

    /**
     * Counts matching nodes instead of asserting, so it can be polled without throwing.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun phoneCodeIsSentAndCheckedAfterAWrongCodeIsRefused() {
        val session = open("PHONE", "EMAIL")
        // The local number typed here is expected to reach the backend with a +1 prefix.
        type("4155552671")
        tap(string(R.string.phone_send_code, "WhatsApp"))
        // The backend keeps the number and code it sent, keyed by session id.
        await { backend.phone.codes[session.id] != null }
        val (number, code) = backend.phone.codes.getValue(session.id)
        assertEquals("+14155552671", number)
        // The argument 6 is the code length the prompt text is rendered with.
        await { shown(string(R.string.phone_description_enter_code, 6)) }

        // Each digit is shifted by one modulo 10, so every position differs from the real code;
        // for example 123459 becomes 234560.
        type(code.map { '0' + (it - '0' + 1) % 10 }.joinToString(""))
        await { shown("Invalid verification code.") }
        // A refused code leaves the backend session on the phone step.
        assertEquals("PHONE", session.currentStep)

        // Dismissing the error before retyping returns the screen to its code field.
        tap(string(R.string.common_ok))
        type(code)
        await { step() == SessionCurrentStep.EMAIL }
        assertEquals("EMAIL", session.currentStep)
    }

    @Test
    fun emailCodeIsCheckedAfterAWrongCodeIsRefused() {
        val session = open("EMAIL")
        type("ana@example.org")
        tap(string(R.string.email_send_code))
        // Waits until the backend has recorded the code it sent for this session.
        await { backend.email.codes[session.id] != null }
        val (_, code) = backend.email.codes.getValue(session.id)
        await { shown(string(R.string.email_description_enter_code, 6)) }

        // Same shifted-digit trick as the phone test, so the code is wrong in every position.
        type(code.map { '0' + (it - '0' + 1) % 10 }.joinToString(""))
        await { shown(string(R.string.email_error_code_invalid)) }
        tap(string(R.string.common_ok))
        type(code)
        // Email is the only step here, so a correct code finishes the session, and the backend
        // marks it Approved.
        await { session.currentStep == Session.FINISHED }
        assertEquals("Approved", session.status)
    }

    @Test
    fun proofOfAddressIsChosenAndUploaded() {
        // Only Spain is configured, with two enabled document types, so the step offers a choice
        // of type.
        val allowed = mapOf("ESP" to mapOf("UTILITY_BILL" to mapOf("enabled" to 1), "BANK_STATEMENT" to mapOf("enabled" to 1)))
        val session = open("PROOF_OF_ADDRESS", "EMAIL", config = mapOf("poa_documents_allowed" to allowed))
        tap(string(R.string.poa_doc_utility_bill))
        tap(string(R.string.common_continue))
        // The upright bill's photo holds landscape pixels and an orientation tag that says to turn them.
        val bitmap = Bitmap.createBitmap(900, 640, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        // The photo is written to disk so ExifInterface can add its orientation tag before the
        // bytes are read back.
        val photo = File(ApplicationProvider.getApplicationContext<Context>().cacheDir, "bill.jpg")
        photo.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        ExifInterface(photo.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()); saveAttributes() }
        val jpeg = photo.readBytes()
        // A fresh content URI per run, registered so the content resolver returns these JPEG bytes
        // when it opens it.
        val uri = Uri.parse("content://media/picked/" + UUID.randomUUID())
        shadowOf(ApplicationProvider.getApplicationContext<Context>().contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(jpeg) }

        // The text alone may match more than one node, so the match also requires a click action.
        compose.onNode(hasText(string(R.string.document_choose_from_device)) and hasClickAction()).performClick()
        tap(string(R.string.document_photo_library))
        // The photo library choice must have started a GET_CONTENT request; the test answers it
        // with the registered URI.
        scenario.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        compose.waitForIdle()
        tap(string(R.string.document_confirm))

        await { step() == SessionCurrentStep.EMAIL }
        // The backend keeps the uploaded document as a pair of MIME type and bytes for each
        // session.
        val (type, sent) = backend.poa.documents.getValue(session.id)
        assertEquals("image/jpeg", type)
        // The stored pixels were 900 wide and 640 high with a 90-degree tag, so an upright upload
        // decodes as 640 wide and 900 high.
        assertEquals(640 to 900, BitmapFactory.decodeByteArray(sent, 0, sent.size).run { width to height })
    }

    @Test
    fun questionnaireRefusesAnEmptyRequiredAnswerThenSubmitsEachPickAndKey() {
        // Labels are shown on screen and lowercased values are submitted, for example "Salary"
        // becomes "salary".
        val choices = listOf("Salary", "Savings", "Trading").map { mapOf("label" to it, "value" to it.lowercase()) }
        // One section with three items: a required short text, an optional number and a multiple
        // choice.
        val questionnaire = mapOf(
            "questionnaire_id" to "q-1",
            "title" to "About you",
            "languages" to listOf("en"),
            "default_language" to "en",
            "is_active" to true,
            "sections" to listOf(mapOf("title" to "Work", "items" to listOf(
                mapOf("uuid" to "occupation", "element_type" to "SHORT_TEXT", "title" to "Occupation", "is_required" to true),
                mapOf("uuid" to "balance", "element_type" to "NUMBER", "title" to "Balance"),
                mapOf("uuid" to "funds", "element_type" to "MULTIPLE_CHOICE", "title" to "Source of funds", "choices" to choices),
            ))),
        )
        val session = open("QUESTIONNAIRE", "EMAIL", config = mapOf("questionnaire" to questionnaire))

        // Submitting with the required field empty must name that field in the error and leave the
        // step unchanged.
        tap(string(R.string.questionnaire_submit))
        await { shown(string(R.string.questionnaire_validation_required, "Occupation")) }
        assertEquals("QUESTIONNAIRE", session.currentStep)

        // Each pick and each key builds on what the screen already holds.
        for (pick in listOf("Salary", "Trading")) compose.onNodeWithText(pick).performScrollTo().performClick()
        "Port engineer".forEach { type(it.toString()) }
        assertEquals(true, shown("Port engineer"))
        // A negative fraction keeps its sign and point while it is typed.
        "-0.5".forEach { type(it.toString(), field = 1) }
        tap(string(R.string.questionnaire_submit))
        await { step() == SessionCurrentStep.EMAIL }
        // Answers are keyed by item uuid, and each holds a JSON string with a value member.
        val answers = backend.questionnaire.answers.getValue(session.id)
        assertEquals("""{"value":"Port engineer"}""", answers["occupation"])
        // Picks are sent as their values in the order they appear among the choices.
        assertEquals("""{"value":["salary","trading"]}""", answers["funds"])
        assertEquals("""{"value":-0.5}""", answers["balance"])
    }

    @Test
    fun questionnaireKeepsACameraPhotoUprightAcrossARotation() {
        val questionnaire = mapOf(
            "questionnaire_id" to "q-2",
            "title" to "Photo",
            "languages" to listOf("en"),
            "default_language" to "en",
            "is_active" to true,
            "sections" to listOf(mapOf("title" to "Photo", "items" to listOf(
                mapOf("uuid" to "photo", "element_type" to "IMAGE", "title" to "Photo"),
            ))),
        )
        val session = open("QUESTIONNAIRE", "EMAIL", config = mapOf("questionnaire" to questionnaire))
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Maps the jpg extension to image/jpeg so a type lookup for the camera's file finds that
        // MIME type.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg")

        tap(string(R.string.questionnaire_file_add_image))
        tap(string(R.string.questionnaire_file_upload_camera))
        // Captured inside onActivity, so it has to be lateinit rather than a value returned from
        // the lambda.
        lateinit var request: IntentForResult
        scenario.onActivity { request = shadowOf(it).nextStartedActivityForResult }
        // The camera app writes a landscape picture whose orientation tag says to turn it upright.
        val output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        val landscape = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        val taken = File(context.cacheDir, output.lastPathSegment!!)
        taken.outputStream().use { landscape.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        ExifInterface(taken.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()); saveAttributes() }
        // The phone turns while the camera is open, then the camera answers the new activity.
        scenario.recreate()
        // The result goes to the recreated activity's registry under the original request code;
        // data is null because the picture is already written to the output URI.
        scenario.onActivity { it.activityResultRegistry.dispatchResult(request.requestCode, Activity.RESULT_OK, null) }
        compose.waitForIdle()

        tap(string(R.string.questionnaire_submit))
        await { step() == SessionCurrentStep.EMAIL }

        val sent = backend.questionnaire.files.getValue(session.id)
        // Uploaded files are keyed by item uuid plus an index, and each pair holds the bytes
        // second.
        val photo = sent.getValue("photo__0").second.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        // A 400 by 200 picture with a 90-degree tag is expected upright as 200 wide and 400 high.
        assertEquals(200 to 400, photo.width to photo.height)
    }

    @Test
    fun activeLivenessWithTheCameraRefusedSaysWhy() {
        // The ACTIVE_3D liveness method is configured, and its intro leads to a camera permission
        // request.
        open("LIVENESS", "EMAIL", config = mapOf("face_liveness_method" to "ACTIVE_3D"))
        tap(string(R.string.face_intro_continue))
        // Answers the last permission request as denied, through the activity's own callback.
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        await { shown(string(R.string.face_camera_permission_denied)) }
    }

    @Test
    fun armedSandboxScenarioEndsTheSessionAfterItsStep() {
        // Uses launch instead of open because the sandbox picker is on the start screen.
        val session = launch("PHONE", "EMAIL", config = mapOf("environment" to "sandbox"))
        tap(string(R.string.sandbox_picker_choose))
        tap(string(R.string.sandbox_picker_outcome_declined))
        await { shown("Disposable phone number") }
        tap("Disposable phone number")
        // The scenario chosen on screen must be stored on the backend session before the flow
        // continues.
        await { session.sandboxScenario == "phone-disposable" }
        tap(string(R.string.start_continue))

        type("4155552671")
        tap(string(R.string.phone_send_code, "WhatsApp"))
        await { shown(string(R.string.phone_description_enter_code, 6)) }
        type("000000")
        // The session finishes after the phone step with Declined, even though EMAIL is still left
        // in the workflow.
        await { session.currentStep == Session.FINISHED }
        assertEquals("Declined", session.status)
    }

    @Test
    @Config(shadows = [ChipIsoDep::class])
    fun nfcReadsTheChipAndUploadsItsGroups() {
        // The chip is stored on the shadow's companion before the reader can send it any command.
        val chip = PassportChip().also { ChipIsoDep.chip = it }
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Declaring the NFC feature and enabling the adapter lets the step start reading instead
        // of stopping at an unavailable reader.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val adapter = shadowOf(NfcAdapter.getDefaultAdapter(context)).apply { setEnabled(true) }
        // The chip's MRZ key is put in the config so the key the SDK uses matches the chip.
        val session = open("NFC", "EMAIL", config = mapOf("mrz_key" to chip.mrzKey))

        tap(string(R.string.nfc_start_scanning))
        // The tag is dispatched only once the SDK has turned reader mode on.
        await { adapter.isInReaderMode }
        // Builds a tag through the hidden createMockTag factory with an id, a single ISO_DEP
        // technology, one empty extras bundle and handle 0.
        val tag = ReflectionHelpers.callStaticMethod<Tag>(Tag::class.java, "createMockTag",
            ClassParameter(ByteArray::class.java, byteArrayOf(1, 2, 3, 4)),
            ClassParameter(IntArray::class.java, intArrayOf(TagTechnology.ISO_DEP)),
            ClassParameter(Array<Bundle>::class.java, arrayOf(Bundle())),
            ClassParameter(Long::class.javaPrimitiveType, 0L))
        adapter.dispatchTagDiscovered(tag)

        await { step() == SessionCurrentStep.EMAIL }
        // The document number the backend received must equal the one in the chip's MRZ.
        assertEquals(chip.mrz.documentNumber, backend.epassport.documents.getValue(session.id).documentNumber)
    }
}

/** IsoDep against [PassportChip]: each command the reader sends is answered by the chip stand-in. */
@Implements(IsoDep::class)
class ChipIsoDep : ShadowIsoDep() {
    /**
     * Each APDU the SDK sends is answered by the chip set on the companion.
     */
    @Implementation
    override fun transceive(data: ByteArray): ByteArray = chip.transceive(data)

    companion object {
        // Shared by every ChipIsoDep instance, so each test that uses the shadow must set it
        // first.
        lateinit var chip: PassportChip
    }
}
