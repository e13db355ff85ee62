package me.didit.sdk.models.session

/**
 * Immutable graph model.
 */
data class QuestionnaireGraph(
    val startNode: String,
    val nodes: Map<String, GraphNode>,
) {
    /**
     * Node keys are kept, so startNode still names the same node after conversion.
     */
    companion object {
        /** Adapt a wire [QuestionnaireGraphRaw] into a domain [QuestionnaireGraph]. */
        fun from(raw: QuestionnaireGraphRaw, language: String = "en"): QuestionnaireGraph = QuestionnaireGraph(
            startNode = raw.startNode,
            nodes = raw.nodes.mapValues { (_, n) -> GraphNode.from(n, language) },
        )
    }
}
