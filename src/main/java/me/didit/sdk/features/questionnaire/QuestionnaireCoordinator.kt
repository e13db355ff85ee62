/*
 * Drives a sectioned questionnaire by loading it from session step data, holding answers keyed by
 * question uuid, and exposing UI state as read-only StateFlows backed by private
 * MutableStateFlows. When the questionnaire has a graph, the reachable sections are recomputed on
 * every read. The walk starts at the start node, follows a branching node only once it is
 * answered, and regroups the walked questions under section-header nodes. goNext validates the
 * current section and then either moves forward or launches submit on a main-dispatcher scope, and
 * submit first validates every reachable section before posting the answers. start loads the
 * questionnaire and resets all state, and cleanup cancels the scope's job.
 */
package me.didit.sdk.features.questionnaire

import android.content.Context
import android.util.Log
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.core.network.ApiClient
import me.didit.sdk.core.network.EventService
import me.didit.sdk.core.network.StepRecovery
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.questionnaire.utils.ConditionEvaluator
import me.didit.sdk.features.questionnaire.utils.QuestionnaireValidationError
import me.didit.sdk.features.questionnaire.utils.QuestionnaireValidator
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.QuestionType
import me.didit.sdk.models.session.Questionnaire
import me.didit.sdk.models.session.QuestionnaireAnswerValue
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.models.session.QuestionnaireSection
import me.didit.sdk.models.session.SessionCurrentStep

/**
 * Coordinates the full questionnaire flow: section navigation, answer management,
 * condition evaluation (visibility/required), forward-walk filtering, and validation.
 */
class QuestionnaireCoordinator {

    /**
     * Shared parent of every coroutine that goNext launches, so cancelling it in cleanup also
     * cancels an in-flight submit.
     */
    private val job = Job()
    /**
     * Submission runs on the main dispatcher, so every state flow below is written from the main
     * thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main + job)

    // ── State ──

    private val _questionnaire = MutableStateFlow<Questionnaire?>(null)
    val questionnaire: StateFlow<Questionnaire?> = _questionnaire.asStateFlow()

    /**
     * Keyed by question uuid, not graph node id; answersByNodeId performs the translation for the
     * condition evaluator. The map is replaced as a whole on each change, so collectors see a new
     * value.
     */
    private val _answers = MutableStateFlow<Map<String, QuestionnaireAnswerValue>>(emptyMap())
    val answers: StateFlow<Map<String, QuestionnaireAnswerValue>> = _answers.asStateFlow()

    /**
     * Indexes reachableSections rather than the questionnaire's raw sections, so the same index
     * can name a different section after answers change the walk.
     */
    private val _currentSectionIndex = MutableStateFlow(0)
    val currentSectionIndex: StateFlow<Int> = _currentSectionIndex.asStateFlow()

    /**
     * True only while the submit request is outstanding; it is reset before either callback runs
     * or before the error is published.
     */
    private val _isSubmitting = MutableStateFlow(false)
    val isSubmitting: StateFlow<Boolean> = _isSubmitting.asStateFlow()

    /**
     * Holds submit-level failures; applyFieldErrors clears it so the inline field errors and this
     * message are not shown together.
     */
    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    /**
     * The error objects of the last validation pass; updateAnswer later drops entries whose
     * fieldName matches the title of the edited question.
     */
    private val _validationErrors = MutableStateFlow<List<QuestionnaireValidationError>>(emptyList())
    val validationErrors: StateFlow<List<QuestionnaireValidationError>> = _validationErrors.asStateFlow()

    /** Per-field inline errors keyed by question uuid, rendered under each failing input. */
    private val _fieldErrors = MutableStateFlow<Map<String, String>>(emptyMap())
    val fieldErrors: StateFlow<Map<String, String>> = _fieldErrors.asStateFlow()

    /** uuid of the first failing field — the UI scrolls this question into view. */
    private val _scrollTargetFieldId = MutableStateFlow<String?>(null)
    val scrollTargetFieldId: StateFlow<String?> = _scrollTargetFieldId.asStateFlow()

    /** Bumped whenever validation errors point at a field, so the UI can re-trigger
     *  even when the first failing field has not changed. */
    private val _validationNonce = MutableStateFlow(0)
    val validationNonce: StateFlow<Int> = _validationNonce.asStateFlow()

    // ── Callbacks ──

    var onComplete: ((SessionCurrentStep) -> Unit)? = null
    /**
     * When set, this callback takes precedence over onComplete after a successful submit, and the
     * coordinator then neither refreshes the stored step data nor calls onComplete.
     */
    var onResponse: ((NextStepResponse) -> Unit)? = null

    // ── Computed Properties ──

    val visibleNodeIds: Set<String>?
        get() {
            // Null means there is no graph, and callers treat that as "no node-level filtering".
            val graph = _questionnaire.value?.graph ?: return null
            return ConditionEvaluator.getVisibleNodeIds(graph, answersByNodeId)
        }

    /**
     * Rebuilt on every read by scanning all sections, not only the reachable ones, and items
     * without a nodeId are skipped. For example, question uuid "a" with nodeId "n1" and an answer
     * stored at "a" gives result["n1"].
     */
    val answersByNodeId: Map<String, QuestionnaireAnswerValue>
        get() {
            val q = _questionnaire.value ?: return emptyMap()
            val result = mutableMapOf<String, QuestionnaireAnswerValue>()
            for (section in q.sections) {
                for (item in section.items) {
                    val nodeId = item.nodeId ?: continue
                    val value = _answers.value[item.uuid] ?: continue
                    result[nodeId] = value
                }
            }
            return result
        }

    /**
     * Sections that the applicant will actually encounter, in walk order, reflecting
     * their answers so far.
     */
    val reachableSections: List<QuestionnaireSection>
        get() {
            val q = _questionnaire.value ?: return emptyList()
            val graph = q.graph
            if (graph == null) return q.sections

            // If no visible set is available, all sections are returned unfiltered.
            val visible = visibleNodeIds
            if (visible == null) return q.sections

            // Only visible nodes are recorded, but hidden nodes are still traversed so that their
            // next link is followed.
            val walkedNodeIds = mutableListOf<String>()
            var currentNodeId: String? = graph.startNode
            // The visited set stops cycles: in a graph where A points to B and B points to A, the
            // walk ends after B.
            val visitedNodeIds = mutableSetOf<String>()

            while (currentNodeId != null && !visitedNodeIds.contains(currentNodeId)) {
                if (visible.contains(currentNodeId)) {
                    walkedNodeIds.add(currentNodeId)
                }
                visitedNodeIds.add(currentNodeId)

                // An id that is missing from the node map ends the walk.
                val node = graph.nodes[currentNodeId] ?: break

                if (!node.hasBranches) {
                    currentNodeId = node.next
                } else {
                    // An unanswered branching node ends the walk, so later sections are not
                    // reachable yet and isLastSection can be true at the section holding the
                    // branch question. Each read of answersByNodeId here rescans all sections.
                    if (answersByNodeId[currentNodeId] != null) {
                        currentNodeId = ConditionEvaluator.getNextNodeId(
                            currentNodeId, graph.nodes, answersByNodeId
                        )
                    } else {
                        break // User hasn't answered yet, stop walking
                    }
                }
            }

            // Maps node ids back to questions; if two items share a nodeId, the later one wins.
            val questionByNodeId = mutableMapOf<String, QuestionnaireQuestion>()
            for (section in q.sections) {
                for (item in section.items) {
                    item.nodeId?.let { questionByNodeId[it] = item }
                }
            }

            // The walked nodes are regrouped into sections, where each SECTION_HEADER node starts
            // a new group and the first group uses the questionnaire's own title and description.
            val result = mutableListOf<QuestionnaireSection>()
            var currentTitle: String? = q.title
            var currentDescription = q.description
            var currentItems = mutableListOf<QuestionnaireQuestion>()

            for (nodeId in walkedNodeIds) {
                val node = graph.nodes[nodeId] ?: continue

                if (node.elementType == QuestionType.SECTION_HEADER) {
                    // Empty groups are dropped. For example, the walk [H1, q1, H2, H3, q2] yields
                    // (H1, [q1]) and (H3, [q2]), because nothing precedes H1 and H2 has no items
                    // of its own.
                    if (currentItems.isNotEmpty()) {
                        // The id is a fresh random UUID, so section ids differ on every read of
                        // this property and cannot serve as stable keys.
                        result.add(QuestionnaireSection(
                            id = UUID.randomUUID().toString(),
                            title = currentTitle,
                            description = currentDescription,
                            items = currentItems.toList()
                        ))
                    }
                    currentTitle = node.title
                    currentDescription = node.description
                    currentItems = mutableListOf()
                    continue
                }

                // A walked node that is neither a header nor a known question contributes nothing.
                val question = questionByNodeId[nodeId] ?: continue
                currentItems.add(question.mergingGraphNode(node))
            }

            if (currentItems.isNotEmpty()) {
                result.add(QuestionnaireSection(
                    id = UUID.randomUUID().toString(),
                    title = currentTitle,
                    description = currentDescription,
                    items = currentItems.toList()
                ))
            }

            // When the walk produced no questions, this falls back to the original sections that
            // contain at least one visible or display-only item.
            if (result.isEmpty()) {
                return q.sections.filter { section ->
                    section.items.any { item ->
                        val nodeId = item.nodeId
                        (nodeId != null && visible.contains(nodeId)) || item.type.isDisplayOnly
                    }
                }
            }

            return result
        }

    val currentSection: QuestionnaireSection?
        get() {
            val sections = reachableSections
            val idx = _currentSectionIndex.value
            // Returns null when the index is out of range, for example after a changed answer
            // shortens the reachable list.
            return if (idx in sections.indices) sections[idx] else null
        }

    val visibleQuestions: List<QuestionnaireQuestion>
        get() {
            val section = currentSection ?: return emptyList()
            // This applies a second, per-question visibility filter on top of the node-level walk.
            return section.items.filter { item ->
                ConditionEvaluator.isQuestionVisible(
                    item,
                    _questionnaire.value?.graph,
                    answersByNodeId,
                    visibleNodeIds
                )
            }
        }

    val isFirstSection: Boolean get() = _currentSectionIndex.value == 0

    val isLastSection: Boolean get() {
        val sections = reachableSections
        // Also true when there are no sections (0 >= -1) or when the index is past the end, and in
        // those cases goNext goes straight to submit.
        return _currentSectionIndex.value >= sections.size - 1
    }

    val totalSections: Int get() = reachableSections.size

    val questionsMap: Map<String, QuestionnaireQuestion>
        get() {
            val result = mutableMapOf<String, QuestionnaireQuestion>()
            // Only reachable sections are included, so answers to questions that are no longer
            // reachable have no entry in the map handed to submit.
            for (section in reachableSections) {
                for (item in section.items) {
                    result[item.uuid] = item
                }
            }
            return result
        }

    // ── Lifecycle ──

    fun start() {
        // If the step data or its questionnaire is absent, the questionnaire stays null, so
        // reachableSections is empty and submit reports an unknown error.
        val stepData = DiditSdk.getSessionStepData()
        _questionnaire.value = stepData?.questionnaire
        _answers.value = emptyMap()
        _currentSectionIndex.value = 0
        _validationErrors.value = emptyList()
        _errorMessage.value = null
        clearFieldErrors()

        val q = _questionnaire.value
        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[QuestionnaireCoordinator] start() - questionnaire: ${q?.questionnaireId}, sections: ${q?.sections?.size ?: 0}, graph: ${q?.graph != null}")
        }
        if (q != null) {
            for ((i, section) in q.sections.withIndex()) {
                if (SdkLogger.isEnabled) {
                    Log.i("DiditSDK", "[QuestionnaireCoordinator] section[$i]: title='${section.title}', items=${section.items.size}")
                }
                for ((j, item) in section.items.withIndex()) {
                    if (SdkLogger.isEnabled) {
                        Log.i("DiditSDK", "[QuestionnaireCoordinator]   item[$j]: uuid=${item.uuid}, nodeId=${item.nodeId}, type=${item.type.value}, title='${item.title}'")
                    }
                }
            }
        }

        val graph = q?.graph
        if (graph != null) {
            if (SdkLogger.isEnabled) {
                Log.i("DiditSDK", "[QuestionnaireCoordinator] graph: startNode=${graph.startNode}, nodes=${graph.nodes.size}")
            }
            for ((nodeId, node) in graph.nodes) {
                if (SdkLogger.isEnabled) {
                    Log.i("DiditSDK", "[QuestionnaireCoordinator]   node[$nodeId]: type=${node.elementType.value}, next=${node.next}, branches=${node.branches?.size ?: 0}")
                }
            }
        }

        if (SdkLogger.isEnabled) {
            // Computing these two values runs the full graph walk once, and the results are only
            // logged.
            Log.i("DiditSDK", "[QuestionnaireCoordinator] reachableSections: ${reachableSections.size}, visibleQuestions: ${visibleQuestions.size}")
        }
    }

    // ── Navigation ──

    fun goBack() {
        // Does nothing on the first section, and stale errors are cleared only when the index
        // actually moves.
        if (_currentSectionIndex.value <= 0) return
        _validationErrors.value = emptyList()
        _errorMessage.value = null
        clearFieldErrors()
        _currentSectionIndex.value -= 1
    }

    fun goNext(context: Context) {
        if (!validateCurrentSection(context)) return

        if (isLastSection) {
            // The submit coroutine runs in the background on the coordinator's scope, and its
            // outcome arrives through the state flows and callbacks.
            scope.launch { submit(context) }
        } else {
            _currentSectionIndex.value += 1
            _validationErrors.value = emptyList()
            _errorMessage.value = null
            clearFieldErrors()
            // Clamps the index after the increment in case the reachable list is shorter than
            // expected, falling back to 0 when the list is empty.
            val maxIndex = reachableSections.size - 1
            if (_currentSectionIndex.value > maxIndex) {
                _currentSectionIndex.value = maxOf(0, maxIndex)
            }
        }
    }

    private fun validateCurrentSection(context: Context): Boolean {
        // A missing current section counts as valid.
        val section = currentSection ?: return true
        val result = QuestionnaireValidator.validateSectionFields(
            section = section,
            answers = _answers.value,
            graph = _questionnaire.value?.graph,
            visibleNodeIds = visibleNodeIds,
            context = context
        )
        // Each validator result is a pair of question uuid and error, and only the error half is
        // kept here.
        _validationErrors.value = result.map { it.second }
        applyFieldErrors(result, context)
        if (result.isNotEmpty()) {
            if (SdkLogger.isEnabled) Log.e("DiditSDK", "[QuestionnaireCoordinator] Validation failed: ${result.size} errors")
            return false
        }
        return true
    }

    /** Validate every reachable section (whole-form check before submit). */
    private fun validateAll(context: Context): Boolean {
        // A missing questionnaire counts as valid here; submit has already rejected that case
        // before calling this.
        val q = _questionnaire.value ?: return true
        val graph = q.graph
        val sections = reachableSections
        val allErrors = mutableListOf<QuestionnaireValidationError>()
        var firstErrors: List<Pair<String, QuestionnaireValidationError>> = emptyList()
        var firstSectionIndex: Int? = null
        // Every reachable section is checked and all errors are collected, but only the first
        // failing section receives inline field errors and becomes the current section.
        for ((index, section) in sections.withIndex()) {
            val sectionErrors = QuestionnaireValidator.validateSectionFields(
                section = section,
                answers = _answers.value,
                graph = graph,
                visibleNodeIds = visibleNodeIds,
                context = context
            )
            if (sectionErrors.isNotEmpty()) {
                allErrors.addAll(sectionErrors.map { it.second })
                if (firstSectionIndex == null) {
                    firstSectionIndex = index
                    firstErrors = sectionErrors
                }
            }
        }
        _validationErrors.value = allErrors
        if (firstSectionIndex != null) {
            // Jumps the user to the first failing section; the assignment is skipped when that
            // section is already current.
            if (_currentSectionIndex.value != firstSectionIndex) _currentSectionIndex.value = firstSectionIndex
            applyFieldErrors(firstErrors, context)
            return false
        }
        clearFieldErrors()
        return true
    }

    /** Publish per-field errors (first error per uuid) and scroll to the first field. */
    private fun applyFieldErrors(
        errors: List<Pair<String, QuestionnaireValidationError>>,
        context: Context
    ) {
        val byUuid = mutableMapOf<String, String>()
        for ((uuid, error) in errors) {
            // Keeps only the first error per uuid, and the message is resolved with the given
            // context at this point.
            if (uuid !in byUuid) byUuid[uuid] = error.getMessage(context)
        }
        _fieldErrors.value = byUuid
        _errorMessage.value = null
        _scrollTargetFieldId.value = errors.firstOrNull()?.first
        // The nonce advances only when there is a field to scroll to.
        if (_scrollTargetFieldId.value != null) _validationNonce.value += 1
    }

    /**
     * Resets neither validationErrors nor the nonce; callers clear validationErrors themselves.
     */
    private fun clearFieldErrors() {
        _fieldErrors.value = emptyMap()
        _scrollTargetFieldId.value = null
    }

    // ── Submission ──

    private suspend fun submit(context: Context) {
        val q = _questionnaire.value ?: run {
            _errorMessage.value = context.getString(R.string.error_unknown)
            return
        }

        // May change currentSectionIndex when an earlier section fails validation.
        if (!validateAll(context)) return

        val token = ApiClient.getSessionToken() ?: run {
            _errorMessage.value = context.getString(R.string.upload_error_no_session)
            return
        }

        _isSubmitting.value = true
        _errorMessage.value = null

        // Reports the submission once before the request with false, and the failure path reports
        // it again with true and the message.
        EventService.questionnaireSubmitted(q.questionnaireId, false)

        val result = QuestionnaireApiClient.submitQuestionnaire(
            sessionToken = token,
            questionnaireId = q.questionnaireId,
            answers = _answers.value,
            questionsMap = questionsMap,
            context = context
        )

        result.onSuccess { response ->
            val onRespCb = onResponse
            if (onRespCb != null) {
                _isSubmitting.value = false
                onRespCb(response)
            } else {
                // Only when no onResponse handler is set and the response carries a questionnaire,
                // the stored session step data is replaced with it, converted using the current
                // language code.
                response.questionnaire?.let { questionnaireDto ->
                    val updated = Questionnaire.from(questionnaireDto, DiditSdk.getLanguageCode())
                    DiditSdk.getSessionStepData()?.let { stepData ->
                        DiditSdk.updateSessionStepData(stepData.withUpdatedQuestionnaire(updated))
                    }
                }
                _isSubmitting.value = false
                onComplete?.invoke(response.nextStepEnum)
            }
        }.onFailure { error ->
            _isSubmitting.value = false
            // For failures that StepRecovery flags, the current step is refreshed. If the server
            // has already moved past the questionnaire, this is treated as completion and no error
            // is shown; otherwise control falls through to the error message.
            if (StepRecovery.shouldRecoverAfterPostFailure(error)) {
                val refreshed = StepRecovery.refreshCurrentStepUntilSuccess("questionnaire_submit")
                val current = refreshed?.currentStep
                if (current != null && current != SessionCurrentStep.QUESTIONNAIRE) {
                    onComplete?.invoke(current)
                    return@onFailure
                }
            }
            val message = error.message ?: context.getString(R.string.error_unknown)
            _errorMessage.value = message
            EventService.questionnaireSubmitted(q.questionnaireId, true, message)
        }
    }

    // ── Answer Management ──

    fun updateAnswer(uuid: String, value: QuestionnaireAnswerValue) {
        // Copy-on-write so the StateFlow gets a new map, and put overwrites any earlier answer for
        // the same uuid.
        _answers.value = _answers.value.toMutableMap().apply { put(uuid, value) }

        // Only the edited question's inline error and scroll target are cleared, and other fields
        // keep theirs.
        if (_fieldErrors.value.containsKey(uuid)) {
            val updated = _fieldErrors.value.toMutableMap()
            updated.remove(uuid)
            _fieldErrors.value = updated
        }
        if (_scrollTargetFieldId.value == uuid) _scrollTargetFieldId.value = null

        // The lookup covers only reachable questions, so editing an unreachable uuid leaves
        // validationErrors untouched. Errors are matched by title, so questions sharing a title
        // clear each other's errors.
        val question = questionsMap[uuid]
        if (question != null) {
            _validationErrors.value = _validationErrors.value.filter { error ->
                when (error) {
                    is QuestionnaireValidationError.Required -> error.fieldName != question.title
                    is QuestionnaireValidationError.MissingAdditionalText -> error.fieldName != question.title
                    is QuestionnaireValidationError.InvalidFormat -> error.fieldName != question.title
                    else -> true
                }
            }
        }
    }

    fun getAnswer(uuid: String): QuestionnaireAnswerValue? = _answers.value[uuid]

    fun isQuestionRequired(question: QuestionnaireQuestion): Boolean {
        // Combines the static required flag with the requiredIf conditions, evaluated against
        // answers keyed by node id.
        return ConditionEvaluator.isFieldRequired(
            question.isRequired,
            question.requiredIf,
            answersByNodeId
        )
    }

    fun dismissError() { _errorMessage.value = null }

    /**
     * After cancellation any later goNext launch on this scope is cancelled immediately, so the
     * coordinator cannot submit again.
     */
    fun cleanup() { job.cancel() }
}
