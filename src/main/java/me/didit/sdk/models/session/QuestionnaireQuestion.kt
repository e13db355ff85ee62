package me.didit.sdk.models.session

/** Questionnaire question built from a raw answer item. */
data class QuestionnaireQuestion(
    val id: String,
    val uuid: String,
    val nodeId: String?,
    val order: Int,
    val type: QuestionType,
    val isRequired: Boolean,
    val title: String,
    val description: String?,
    val placeholder: String?,
    val choices: List<QuestionnaireChoice>?,
    val maxFiles: Int,
    val requiredIf: RequiredIf?,
    val condition: Condition?,
    /** Free-text validation; may be filled from the matching graph node by [mergingGraphNode]. */
    val validation: QuestionnaireValidation? = null
) {
    companion object {
        /**
         * Every absent raw field gets a fixed default: order 0, isRequired false, title "",
         * maxFiles 1. An element type that QuestionType.from does not recognise becomes
         * SHORT_TEXT. Both id and uuid take raw.uuid.
         */
        fun from(raw: QuestionnaireQuestionRaw) = QuestionnaireQuestion(
            id = raw.uuid,
            uuid = raw.uuid,
            nodeId = raw.value,
            order = raw.order ?: 0,
            type = QuestionType.from(raw.elementType) ?: QuestionType.SHORT_TEXT,
            isRequired = raw.isRequired ?: false,
            title = raw.title ?: "",
            description = raw.description,
            placeholder = raw.placeholder,
            choices = raw.choices?.map { QuestionnaireChoice.from(it) },
            validation = raw.validation?.let { QuestionnaireValidation.from(it) },
            maxFiles = raw.maxFiles ?: 1,
            requiredIf = raw.requiredIf?.let { RequiredIf.from(it) },
            condition = raw.condition?.let { Condition.from(it) }
        )
    }

    /**
     * Fills configuration missing from this question with the values of [graphNode].
     *
     * The graph node's type and required flag always win; every other non-blank value of this
     * question is kept and [graphNode] only fills blanks. A `null` [graphNode] returns `this`
     * unchanged.
     */
    fun mergingGraphNode(graphNode: GraphNode?): QuestionnaireQuestion {
        if (graphNode == null) return this  // nothing to merge → this, unchanged
        // Only null or empty values fall back. A title of spaces is kept, and an empty choices
        // list is replaced by the node's. A node can raise maxFiles but never lower it: 1 and 3
        // give 3, 5 and 2 give 5.
        return copy(
            type = graphNode.elementType,  // graph node type always wins
            isRequired = graphNode.isRequired,  // graph node requirement always wins
            title = title.ifEmpty { graphNode.title ?: title },
            description = description.ifNullOrEmpty { graphNode.description },
            placeholder = placeholder.ifNullOrEmpty { graphNode.placeholder },
            choices = choices.ifNullOrEmpty { graphNode.choices },
            // Keep the larger of the two file counts.
            maxFiles = maxOf(maxFiles, graphNode.maxFiles),
            requiredIf = requiredIf ?: graphNode.requiredIf,
            condition = condition ?: graphNode.condition,
            validation = validation ?: graphNode.validation
        )
    }
}

/** A null or empty receiver yields the result of [default]; otherwise the receiver. */
private inline fun String?.ifNullOrEmpty(default: () -> String?): String? = if (isNullOrEmpty()) default() else this

/** List fallback: a null or empty receiver yields the result of [default]; otherwise the receiver. */
private inline fun <T> List<T>?.ifNullOrEmpty(default: () -> List<T>?): List<T>? = if (isNullOrEmpty()) default() else this
