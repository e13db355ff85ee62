package me.didit.sdk.features.questionnaire.utils

import me.didit.sdk.models.session.Branch
import me.didit.sdk.models.session.BranchingRule
import me.didit.sdk.models.session.Condition
import me.didit.sdk.models.session.ConditionOperator
import me.didit.sdk.models.session.GraphNode
import me.didit.sdk.models.session.LogicOperator
import me.didit.sdk.models.session.QuestionnaireAnswerValue
import me.didit.sdk.models.session.QuestionnaireGraph
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.models.session.RequiredIf
import me.didit.sdk.models.session.RuleValue

/**
 * Evaluates branching conditions for conditional questionnaires.
 *
 * Supports:
 * - Simple branch conditions (Branch)
 * - Simple show/hide conditions (Condition)
 * - AND/OR logic combinations
 * - 11 operators: equals, not_equals, contains, gt, gte, lt, lte, in, not_in, is_empty, is_not_empty
 * - required_if evaluation
 * - Graph traversal for visible node computation
 */
object ConditionEvaluator {

    // MARK: - Rule Evaluation

    /**
     * Evaluate a single branching rule against answers.
     */
    fun evaluateRule(
        rule: BranchingRule,
        answers: Map<String, QuestionnaireAnswerValue>
    ): Boolean {
        val fieldValue = answers[rule.field]

        // If field value is missing or empty
        if (fieldValue == null || fieldValue.isEmpty) {
            // A missing or empty answer makes every operator except IS_EMPTY false, including
            // NOT_EQUALS and NOT_IN. So "not equals X" does not hold for an unanswered field.
            return evaluateNullValue(rule.operator)
        }

        return when (rule.operator) {
            ConditionOperator.EQUALS -> isEqual(fieldValue, rule.value)
            ConditionOperator.NOT_EQUALS -> !isEqual(fieldValue, rule.value)
            ConditionOperator.CONTAINS -> contains(fieldValue, rule.value)
            ConditionOperator.GREATER_THAN -> compareNumeric(fieldValue, rule.value) { a, b -> a > b }
            ConditionOperator.GREATER_THAN_OR_EQUALS -> compareNumeric(fieldValue, rule.value) { a, b -> a >= b }
            ConditionOperator.LESS_THAN -> compareNumeric(fieldValue, rule.value) { a, b -> a < b }
            ConditionOperator.LESS_THAN_OR_EQUALS -> compareNumeric(fieldValue, rule.value) { a, b -> a <= b }
            ConditionOperator.IN -> isIn(fieldValue, rule.value)
            ConditionOperator.NOT_IN -> !isIn(fieldValue, rule.value)
            // This point is reached only with a non-empty value, so IS_EMPTY is always false here
            // and IS_NOT_EMPTY always true.
            ConditionOperator.IS_EMPTY -> fieldValue.isEmpty
            ConditionOperator.IS_NOT_EMPTY -> !fieldValue.isEmpty
        }
    }

    private fun evaluateNullValue(op: ConditionOperator): Boolean = when (op) {
        ConditionOperator.IS_EMPTY -> true
        ConditionOperator.IS_NOT_EMPTY -> false
        else -> false
    }

    // MARK: - Operator Implementations

    private fun isEqual(fieldValue: QuestionnaireAnswerValue, ruleValue: RuleValue?): Boolean {
        if (ruleValue == null) return fieldValue.isEmpty

        // Handle multiple choice comparison
        if (fieldValue is QuestionnaireAnswerValue.MultipleChoice &&
            ruleValue is RuleValue.ArrayValue
        ) {
            // Multiple-choice answers compare as sets, so order and repeats are ignored:
            // ["a","b","a"] equals ["b","a"].
            return fieldValue.values.toSet() == ruleValue.value.toSet()
        }

        // Null string forms on both sides count as "", so they match each other.
        return (fieldValue.stringValue ?: "") == (ruleValue.stringValue ?: "")
    }

    private fun contains(fieldValue: QuestionnaireAnswerValue, ruleValue: RuleValue?): Boolean {
        // The match is a case-insensitive substring test. For multi-value answers any single entry
        // is enough: "Blue" matches ["light blue"].
        val searchString = ruleValue?.stringValue ?: return false

        // For multiple choice, check if any value contains the string
        val arrayValue = fieldValue.arrayValue
        if (arrayValue.isNotEmpty()) {
            return arrayValue.any { value ->
                value.lowercase().contains(searchString.lowercase())
            }
        }

        return fieldValue.stringValue?.lowercase()?.contains(searchString.lowercase()) ?: false
    }

    private fun compareNumeric(
        fieldValue: QuestionnaireAnswerValue,
        ruleValue: RuleValue?,
        comparison: (Double, Double) -> Boolean
    ): Boolean {
        // A rule value that is not numeric makes all four comparisons false, not their opposites.
        val ruleDouble = ruleValue?.doubleValue ?: return false

        // A multiple-choice answer compares by how many options are selected: 3 selections with
        // GREATER_THAN 2 is true. Text that does not parse as a number gives false.
        val fieldDouble: Double = when (fieldValue) {
            is QuestionnaireAnswerValue.Number -> fieldValue.value
            is QuestionnaireAnswerValue.Text -> fieldValue.value.toDoubleOrNull() ?: return false
            is QuestionnaireAnswerValue.MultipleChoice -> fieldValue.values.size.toDouble()
            else -> return false
        }

        return comparison(fieldDouble, ruleDouble)
    }

    private fun isIn(fieldValue: QuestionnaireAnswerValue, ruleValue: RuleValue?): Boolean {
        // A null rule value makes IN false, so NOT_IN is true.
        val rule = ruleValue ?: return false

        val list = rule.arrayValue
        val field = fieldValue.arrayValue

        if (field.isNotEmpty()) {
            // Membership is exact and case-sensitive. It holds if any selected value appears in
            // the list.
            return field.any { it in list }
        }

        return fieldValue.stringValue?.let { it in list } ?: false
    }

    // MARK: - Condition Evaluation (simple show/hide)

    /**
     * Evaluate a Condition (simple show/hide format) against answers.
     */
    fun evaluateCondition(
        condition: Condition?,
        answers: Map<String, QuestionnaireAnswerValue>
    ): Boolean {
        // No condition, or one with no rules, means shown.
        if (condition == null || condition.rules.isEmpty()) return true

        val results = condition.rules.map { evaluateRule(it, answers) }

        return when (condition.logic) {
            LogicOperator.AND -> results.all { it }
            LogicOperator.OR -> results.any { it }
        }
    }

    // MARK: - Branch Evaluation (multi-node branching)

    /**
     * Evaluate a Branch condition against answers.
     */
    fun evaluateBranch(
        branch: Branch,
        answers: Map<String, QuestionnaireAnswerValue>
    ): Boolean {
        // A branch with no rules always matches, so it acts as a catch-all wherever it sits in the
        // list.
        if (branch.rules.isEmpty()) return true

        val results = branch.rules.map { evaluateRule(it, answers) }

        return when (branch.logic) {
            LogicOperator.AND -> results.all { it }
            LogicOperator.OR -> results.any { it }
        }
    }

    // MARK: - Required Evaluation

    /**
     * Evaluate if a field is required based on its required_if condition.
     */
    fun evaluateRequiredIf(
        requiredIf: RequiredIf?,
        answers: Map<String, QuestionnaireAnswerValue>
    ): Boolean {
        // Unlike conditions and branches, an absent or rule-less required_if means not required.
        if (requiredIf == null || requiredIf.rules.isEmpty()) return false

        val results = requiredIf.rules.map { evaluateRule(it, answers) }

        return when (requiredIf.logic) {
            LogicOperator.AND -> results.all { it }
            LogicOperator.OR -> results.any { it }
        }
    }

    /**
     * Check if a field is required, considering both static and dynamic requirements.
     */
    fun isFieldRequired(
        staticRequired: Boolean,
        requiredIf: RequiredIf?,
        answers: Map<String, QuestionnaireAnswerValue>
    ): Boolean {
        if (staticRequired) return true
        return evaluateRequiredIf(requiredIf, answers)
    }

    // MARK: - Graph Traversal (Node-Based Questionnaires)

    /**
     * Check if a node has a non-empty answer (needed for branching).
     */
    private fun hasNodeAnswer(
        nodeId: String,
        answers: Map<String, QuestionnaireAnswerValue>
    ): Boolean {
        val answer = answers[nodeId] ?: return false
        return !answer.isEmpty
    }

    /**
     * Get the next node ID based on current answers.
     * For branching nodes, evaluates branches in order and returns the first match.
     * If no branch matches, returns the default `next` value.
     */
    fun getNextNodeId(
        currentNodeId: String,
        nodes: Map<String, GraphNode>,
        answers: Map<String, QuestionnaireAnswerValue>
    ): String? {
        val currentNode = nodes[currentNodeId] ?: return null

        // If node has branches, evaluate them
        currentNode.branches?.let { branches ->
            for (branch in branches) {
                // Branches are tried in list order and the first match wins, so reordering them
                // changes routing.
                if (evaluateBranch(branch, answers)) {
                    return branch.goto
                }
            }
        }

        // Return default next
        return currentNode.next
    }

    /**
     * Get all visible node IDs based on current answers.
     * Traverses the graph from the start node, following answered branching nodes.
     * Stops at branching nodes without answers to avoid showing all possible paths.
     */
    fun getVisibleNodeIds(
        graph: QuestionnaireGraph,
        answers: Map<String, QuestionnaireAnswerValue>
    ): Set<String> {
        val visited = LinkedHashSet<String>()
        var currentNodeId: String? = graph.startNode

        // The visited check ends the walk on cycles, so a loop back to an earlier node stops there
        // instead of spinning.
        while (currentNodeId != null && currentNodeId !in visited) {
            visited.add(currentNodeId)
            // An id with no node is still in the result, because it was added before this lookup.
            val currentNode = graph.nodes[currentNodeId] ?: break

            if (!currentNode.hasBranches) {
                // Linear node: follow next
                currentNodeId = currentNode.next
            } else if (hasNodeAnswer(currentNodeId, answers)) {
                // Branching node with answer: follow branch
                currentNodeId = getNextNodeId(currentNodeId, graph.nodes, answers)
            } else {
                // Branching node without answer: stop, don't show all paths
                break
            }
        }

        return visited
    }

    /**
     * Check if a question should be visible based on its node branching and simple condition.
     * Accepts optional precomputed [visibleNodeIds]; computed from the graph when absent.
     */
    fun isQuestionVisible(
        question: QuestionnaireQuestion,
        graph: QuestionnaireGraph?,
        answers: Map<String, QuestionnaireAnswerValue>,
        visibleNodeIds: Set<String>? = null
    ): Boolean {
        val nodeId = question.nodeId

        if (graph != null && nodeId != null) {
            // Callers checking many questions should pass a precomputed set, because otherwise the
            // graph is walked once per question.
            val visible = visibleNodeIds ?: getVisibleNodeIds(graph, answers)

            if (nodeId !in visible) return false

            // Also check node.condition if present
            val node = graph.nodes[nodeId]
            if (node?.condition != null) {
                // The node condition is evaluated only for reachable nodes. It can hide a node but
                // never reveal an unreachable one.
                return evaluateCondition(node.condition, answers)
            }
            return true
        }

        // Fall back to question-level simple condition
        if (question.condition != null) {
            return evaluateCondition(question.condition, answers)
        }

        return true
    }
}
