package me.didit.sdk.models.session

/**
 * A single typed node in the questionnaire graph.
 */
data class GraphNode(
    /** The interactive control to render (see QuestionType). */
    val elementType: QuestionType,
    /** Whether an answer is required by default. */
    val isRequired: Boolean,
    /** Resolved display title. */
    val title: String?,
    /** Resolved descriptive body text. */
    val description: String?,
    /** Resolved hint placeholder text. */
    val placeholder: String?,
    /** Available options. Already localized. */
    val choices: List<QuestionnaireChoice>?,
    /** Allowed file count (1 when the raw node gives none). */
    val maxFiles: Int,
    /** Conditional required-ness. */
    val requiredIf: RequiredIf?,
    /** Conditional visibility. */
    val condition: Condition?,
    /** Linear pointer to the next node. */
    val next: String?,
    /** Branching rules. */
    val branches: List<Branch>?,
    /** Optional structured validation rules. */
    val validation: QuestionnaireValidation? = null
) {
    /**
     * An empty list counts as no branches, the same as null.
     */
    val hasBranches: Boolean
        get() = !branches.isNullOrEmpty()

    companion object {
        // ── Raw → domain mapping
        // Unknown element types fall back to SHORT_TEXT.
        fun from(raw: GraphNodeRaw, language: String = "en"): GraphNode {
            // Choice id is always set from value, and the raw id is not used. A label that does
            // not resolve becomes "" and never null, and an absent requiresTextInput means false.
            val mappedChoices = raw.choices?.map { choice ->
                QuestionnaireChoice(
                    value = choice.value,
                    label = LocalizedStringResolver.resolve(choice.label, language) ?: "",
                    id = choice.value,
                    requiresTextInput = choice.requiresTextInput ?: false
                )
            }
            // Title, description and placeholder stay null when they do not resolve, unlike choice
            // labels. A missing maxFiles becomes 1.
            return GraphNode(
                elementType = QuestionType.from(raw.elementType) ?: QuestionType.SHORT_TEXT,
                isRequired = raw.isRequired,
                title = LocalizedStringResolver.resolve(raw.title, language),
                description = LocalizedStringResolver.resolve(raw.description, language),
                placeholder = LocalizedStringResolver.resolve(raw.placeholder, language),
                choices = mappedChoices,
                maxFiles = raw.maxFiles ?: 1,
                requiredIf = raw.requiredIf?.let { RequiredIf.from(it) },
                condition = raw.condition?.let { Condition.from(it) },
                next = raw.next,
                branches = raw.branches?.map { Branch.from(it) },
                validation = raw.validation?.let { QuestionnaireValidation.from(it, language) }
            )
        }
    }
}
