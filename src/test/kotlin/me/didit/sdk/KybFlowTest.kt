/*
 * Runs the SDK's business-verification screens in a launched activity against the shared
 * verification backend stub, then checks what the stub recorded: the chosen or typed company,
 * documents by group, and the listed parties with their roles. Each test calls start with a list
 * of step names and a config map. start defines that workflow, creates a session, starts
 * verification with the session's token, waits until the SDK leaves Loading, and only then
 * launches the activity. Every helper that touches scenario therefore needs start first. On-screen
 * text is resolved from the SDK's string resources, so the tests follow those strings rather than
 * fixed wording.
 */
package me.didit.sdk

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brilelia.stubs.verification.Session
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import me.didit.sdk.TestBackend.awaitMain
import me.didit.sdk.TestBackend.backend
import me.didit.sdk.ui.VerificationActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The KYB steps (company registry, documents, key people) through the SDK's screens against the verification backend stub. */
@RunWith(AndroidJUnit4::class)
class KybFlowTest {
    /**
     * An empty rule sets no content; it finds the nodes of whatever activity the scenario
     * launches.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * tearDown checks isInitialized because a test can fail before start launches the activity.
     */
    private lateinit var scenario: ActivityScenario<VerificationActivity>

    @Before
    fun setUp() {
        // Reading backend runs its getter, which points the SDK's hosts at the stub before
        // initialize.
        backend
        DiditSdk.initialize(ApplicationProvider.getApplicationContext())
    }

    @After
    fun tearDown() {
        // Ends any verification the test started before its activity is closed.
        DiditSdk.cancelVerification()
        if (::scenario.isInitialized) scenario.close()
    }

    /**
     * Formats with args, as for kyb_validation_required with "Registration number".
     */
    private fun string(id: Int, vararg args: Any) =
        ApplicationProvider.getApplicationContext<android.content.Context>().getString(id, *args)

    private fun waitFor(text: String) = awaitMain { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * onNodeWithText fails when no node, or more than one node, carries the text.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /** Answers the file picker the SDK opened with a file holding [data]. */
    private fun pick(name: String, data: ByteArray) {
        // The file goes into the app's cache directory and is handed back as a file URI.
        val file = File(ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir, name).apply { writeBytes(data) }
        scenario.onActivity { activity ->
            val shadow = shadowOf(activity)
            // The shadow's last started-for-result intent is the picker opened by the browse
            // click; answering with RESULT_OK delivers the file's URI.
            val request = shadow.nextStartedActivityForResult
            shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
    }

    /**
     * Upload, browse, pick and confirm must run in this order; pick needs the picker the browse
     * click opened.
     */
    private fun uploadFromFiles(name: String, data: ByteArray) {
        // The screen takes the last upload's answer after the backend has it: wait for the next group.
        waitFor(string(R.string.kyb_documents_upload_button))
        click(string(R.string.kyb_documents_upload_button))
        click(string(R.string.document_browse_files))
        pick(name, data)
        click(string(R.string.kyb_documents_confirm))
    }

    /** A session of a workflow of [steps], opened in the SDK's activity at its first step. */
    private fun start(vararg steps: String, config: Map<String, Any?> = emptyMap()): Session {
        // Random workflow and company ids keep sessions apart in the backend shared by the whole
        // JVM.
        val flow = backend.sessions.defineWorkflow("wf-" + UUID.randomUUID(), steps.toList(), config)
        val session = backend.sessions.create(flow.id, "company-" + UUID.randomUUID())
        // The completion callback is ignored; results are read from the backend.
        DiditSdk.startVerification(session.token) {}
        awaitMain { DiditSdk.state.value !is DiditSdkState.Loading }
        scenario = ActivityScenario.launch(VerificationActivity::class.java)
        // Passes the intro screen, so each test starts at its first step.
        click(string(R.string.start_continue))
        return session
    }

    @Test
    fun companySearchedByNameIsSelectedAndSubmitted() {
        // The config expects a British company and requires only the LEGAL_PRESENCE document
        // group.
        val session = start("KYB_REGISTRY", "KYB_DOCUMENTS", config = mapOf(
            "country_expected" to "GBR",
            "kyb_required_document_groups" to listOf("LEGAL_PRESENCE"),
        ))

        waitFor(string(R.string.kyb_search_title))
        // The first text field on the search screen is the company name.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("brilelia")
        click(string(R.string.kyb_search_button))
        waitFor("Brilelia Exchange Ltd")
        // The search returns several matches; the second is checked so the selection step is
        // really exercised.
        compose.onNodeWithText("Brilelia Labs Ltd").assertExists()
        click("Brilelia Exchange Ltd")
        click(string(R.string.kyb_results_check_button))
        waitFor(string(R.string.kyb_confirmation_title))
        click(string(R.string.kyb_confirmation_button))
        waitFor(string(R.string.kyb_documents_title))

        // The non-null assertion fails the test if the registry step sent no company.
        val company = backend.kyb.submittedCompany(session)!!
        assertEquals("Brilelia Exchange Ltd", company.getString("company_name"))
        assertEquals("12345678", company.getString("registration_number"))
        // The config's three-letter "GBR" is recorded as the two-letter "GB".
        assertEquals("GB", company.getString("country_code"))
        assertEquals("2019-03-14", company.getString("incorporation_date"))
        // Confirming the company moves the session on to documents.
        assertEquals("KYB_DOCUMENTS", session.currentStep)
    }

    @Test
    fun manualEntryIsRefusedWithoutARegistrationNumber() {
        val session = start("KYB_REGISTRY", config = mapOf("country_expected" to "FRA"))

        // No registry covers France: the search falls back to manual entry, seeded with the name.
        waitFor(string(R.string.kyb_search_title))
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Maison Dupont")
        click(string(R.string.kyb_search_button))
        waitFor(string(R.string.kyb_manual_title))
        // The first submit leaves the registration number empty.
        click(string(R.string.kyb_manual_button))

        // The required-field message names the missing field.
        waitFor(string(R.string.kyb_validation_required, "Registration number"))
        // A refused form records no company.
        assertNull(backend.kyb.submittedCompany(session))

        // The third text field is the registration number; the first already holds the seeded
        // name.
        compose.onAllNodes(hasSetTextAction())[2].performTextInput("RCS 552 100 554")
        click(string(R.string.kyb_manual_button))
        awaitMain { backend.kyb.submittedCompany(session) != null }
        val company = backend.kyb.submittedCompany(session)!!
        assertEquals("Maison Dupont", company.getString("company_name"))
        assertEquals("RCS 552 100 554", company.getString("registration_number"))
        // "FRA" in the config is recorded as "FR".
        assertEquals("FR", company.getString("country_code"))
    }

    @Test
    fun documentsAreUploadedOneGroupAtATime() {
        val session = start("KYB_DOCUMENTS", config = mapOf(
            "kyb_required_document_groups" to listOf("LEGAL_PRESENCE", "OWNERSHIP_STRUCTURE"),
        ))
        // A 64×64 bitmap compressed to JPEG at quality 90 gives real image bytes to upload.
        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()

        waitFor(string(R.string.kyb_documents_title))
        uploadFromFiles("certificate.jpg", jpeg)
        // Waiting here confirms the first group's file was stored before the next upload starts.
        awaitMain { backend.kyb.documents(session).size == 1 }
        // A file that is no document is refused, and the group stays open.
        uploadFromFiles("notes.txt", "not a document".toByteArray())
        waitFor(string(R.string.kyb_documents_upload_error))
        click(string(R.string.kyb_documents_try_again))
        // Bytes starting with a PDF header are accepted for the second group.
        uploadFromFiles("register.pdf", "%PDF-1.4 shareholders".toByteArray())

        // The step finishes once every required group has a document.
        awaitMain { session.currentStep == Session.FINISHED }
        // Documents are recorded in group order, one per group; the refused text file left no
        // entry.
        assertEquals(listOf("LEGAL_PRESENCE", "OWNERSHIP_STRUCTURE"), backend.kyb.documents(session).map { it.second })
    }

    @Test
    fun keyPeopleAreSubmittedWithTheirRolesAndAwaitedWhenTheyMustVerify() {
        // Two registry parties are prefilled, and only director and ubo have role settings.
        val session = start("KYB_KEY_PEOPLE", config = mapOf(
            "prefilled_parties" to listOf(
                mapOf("source" to "registry", "entity_type" to "person", "full_name" to "Asha Menon", "roles" to listOf("director"), "nationality" to "GB"),
                mapOf("source" to "registry", "entity_type" to "person", "full_name" to "Ravi Shah", "roles" to listOf("ubo"), "ownership_max_shares" to "60%", "nationality" to "IN"),
            ),
            "kyb_role_settings" to listOf(
                mapOf("role" to "director", "enabled" to true, "require_kyc" to false, "allow_skip" to true),
                mapOf("role" to "ubo", "enabled" to true, "require_kyc" to false),
            ),
        ))

        waitFor(string(R.string.kyb_key_people_title))
        // Waiting for the second prefilled party makes sure the list has fully loaded before
        // adding.
        waitFor("Ravi Shah")
        // The add-representative label carries a "+ " prefix on screen.
        compose.onNodeWithText("+ " + string(R.string.kyb_key_people_add_representative)).performScrollTo().performClick()
        waitFor(string(R.string.kyb_editor_submit_person))
        // The editor's first two text fields are name and email.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Tom Reed")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("tom@example.com")
        // Skipping is switched on for a director, then the role becomes one that may not skip.
        compose.onNodeWithText(string(R.string.kyb_editor_skip_verification)).performScrollTo().performClick()
        // Choosing secretary after ticking skip must drop the skip.
        compose.onNodeWithText(string(R.string.kyb_role_secretary)).performScrollTo().performClick()
        click(string(R.string.kyb_editor_submit_person))
        waitFor("Tom Reed")
        click(string(R.string.kyb_key_people_continue_button))

        awaitMain { backend.kyb.parties(session) != null }
        // The JSONArray is copied into a list of objects in their submitted order.
        val parties = backend.kyb.parties(session)!!.let { a -> List(a.length()) { a.getJSONObject(it) } }
        assertEquals(
            listOf("Asha Menon" to "director", "Ravi Shah" to "ubo", "Tom Reed" to "secretary"),
            parties.map { it.getString("full_name") to it.getString("role") },
        )
        // The prefilled "60%" is submitted as the number 60.0.
        assertEquals(60.0, parties[1].getDouble("ownership_percent"), 0.0)
        assertEquals("tom@example.com", parties[2].getString("email"))
        // The skip flag is left out entirely, not sent as false.
        assertEquals(false, parties[2].has("skip_verification"))
        // The secretary's role has no setting, so he verifies himself: the session awaits him.
        waitFor(string(R.string.kyb_parties_title))
        compose.onNodeWithText("Tom Reed").assertExists()
        // The session waits on the added person's own verification.
        assertEquals("Awaiting User", session.status)
    }
}
