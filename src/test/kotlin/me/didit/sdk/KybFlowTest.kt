package me.didit.sdk

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brilelia.stubs.verification.Session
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

/** The KYB steps (company registry, documents, key people) through the SDK's screens against the verification backend stub. */
@RunWith(AndroidJUnit4::class)
class KybFlowTest {
    @get:Rule val compose = createEmptyComposeRule()

    private lateinit var scenario: ActivityScenario<VerificationActivity>

    @Before
    fun setUp() {
        backend
        DiditSdk.initialize(ApplicationProvider.getApplicationContext())
    }

    @After
    fun tearDown() {
        DiditSdk.cancelVerification()
        if (::scenario.isInitialized) scenario.close()
    }

    private fun string(id: Int, vararg args: Any) =
        ApplicationProvider.getApplicationContext<android.content.Context>().getString(id, *args)

    private fun waitFor(text: String) = awaitMain { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /** A session of a workflow of [steps], opened in the SDK's activity at its first step. */
    private fun start(vararg steps: String, config: Map<String, Any?> = emptyMap()): Session {
        val flow = backend.sessions.defineWorkflow("wf-" + UUID.randomUUID(), steps.toList(), config)
        val session = backend.sessions.create(flow.id, "company-" + UUID.randomUUID())
        DiditSdk.startVerification(session.token) {}
        awaitMain { DiditSdk.state.value !is DiditSdkState.Loading }
        scenario = ActivityScenario.launch(VerificationActivity::class.java)
        click(string(R.string.start_continue))
        return session
    }

    @Test
    fun companySearchedByNameIsSelectedAndSubmitted() {
        val session = start("KYB_REGISTRY", "KYB_DOCUMENTS", config = mapOf(
            "country_expected" to "GBR",
            "kyb_required_document_groups" to listOf("LEGAL_PRESENCE"),
        ))

        waitFor(string(R.string.kyb_search_title))
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("brilelia")
        click(string(R.string.kyb_search_button))
        waitFor("Brilelia Exchange Ltd")
        compose.onNodeWithText("Brilelia Labs Ltd").assertExists()
        click("Brilelia Exchange Ltd")
        click(string(R.string.kyb_results_check_button))
        waitFor(string(R.string.kyb_confirmation_title))
        click(string(R.string.kyb_confirmation_button))
        waitFor(string(R.string.kyb_documents_title))

        val company = backend.kyb.submittedCompany(session)!!
        assertEquals("Brilelia Exchange Ltd", company.getString("company_name"))
        assertEquals("12345678", company.getString("registration_number"))
        assertEquals("GB", company.getString("country_code"))
        assertEquals("2019-03-14", company.getString("incorporation_date"))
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
        click(string(R.string.kyb_manual_button))

        waitFor(string(R.string.kyb_validation_required, "Registration number"))
        assertNull(backend.kyb.submittedCompany(session))

        compose.onAllNodes(hasSetTextAction())[2].performTextInput("RCS 552 100 554")
        click(string(R.string.kyb_manual_button))
        awaitMain { backend.kyb.submittedCompany(session) != null }
        val company = backend.kyb.submittedCompany(session)!!
        assertEquals("Maison Dupont", company.getString("company_name"))
        assertEquals("RCS 552 100 554", company.getString("registration_number"))
        assertEquals("FR", company.getString("country_code"))
    }
}
