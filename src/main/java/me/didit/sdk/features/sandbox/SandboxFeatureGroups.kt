/*
 * Maps a flow's session feature names onto risk-group ids and decides whether a sandbox scenario
 * touches any of them. getRelevantRiskGroupIds builds the relevant group set from the session's
 * features, and isScenarioInScope maps a scenario's own features through a second table and tests
 * for overlap. The two tables use different feature spellings, such as FACE_MATCH on the session
 * side and FACEMATCH on the scenario side, so each lookup must go through its own map.
 */
package me.didit.sdk.features.sandbox

/**
 * Feature-group session→risk-group map used to scope sandbox scenarios to the
 * running flow.
 */
internal object SandboxFeatureGroups {

    private data class RiskFeatureGroup(val id: String, val features: List<String>)

    private val RISK_FEATURE_GROUPS: List<RiskFeatureGroup> = listOf(
        RiskFeatureGroup("document", listOf("ID_VERIFICATION")),
        RiskFeatureGroup("face", listOf("LIVENESS", "FACEMATCH")),
        RiskFeatureGroup("aml", listOf("AML")),
        RiskFeatureGroup("database_validation", listOf("DATABASE_VALIDATION")),
        RiskFeatureGroup("ip_analysis", listOf("LOCATION")),
        RiskFeatureGroup("poa", listOf("PROOF_OF_ADDRESS")),
        RiskFeatureGroup("nfc", listOf("NFC")),
        RiskFeatureGroup("phone", listOf("PHONE")),
        RiskFeatureGroup("email", listOf("EMAIL")),
        RiskFeatureGroup("kyb", listOf("KYB_DOCUMENTS", "KYB_REGISTRY", "KYB_KEY_PEOPLE"))
    )

    /**
     * Inverts the groups into a feature to group id map. If a feature were listed in two groups,
     * toMap would keep the later one.
     */
    private val FEATURE_TO_GROUP_ID: Map<String, String> =
        RISK_FEATURE_GROUPS.flatMap { g -> g.features.map { f -> f to g.id } }.toMap()

    /**
     * A session feature can map to several groups, as KYB_COMPANY_AML maps to both kyb and aml.
     */
    private val SESSION_FEATURE_TO_GROUP_IDS: Map<String, List<String>> = mapOf(
        "OCR" to listOf("document"),
        "OCR_BACK" to listOf("document"),
        "NFC" to listOf("nfc"),
        "FACE" to listOf("face"),
        "LIVENESS" to listOf("face"),
        "AGE_ESTIMATION" to listOf("face"),
        "FACE_MATCH" to listOf("face"),
        "PHONE" to listOf("phone"),
        "PHONE_VERIFICATION" to listOf("phone"),
        "EMAIL" to listOf("email"),
        "EMAIL_VERIFICATION" to listOf("email"),
        "PROOF_OF_ADDRESS" to listOf("poa"),
        "AML" to listOf("aml"),
        "AML_MONITORING" to listOf("aml"),
        "IP_ANALYSIS" to listOf("ip_analysis"),
        "DATABASE_VALIDATION" to listOf("database_validation"),
        "KYB_REGISTRY" to listOf("kyb"),
        "KYB_DOCUMENTS" to listOf("kyb"),
        "KYB_KEY_PEOPLE" to listOf("kyb"),
        "KYB_COMPANY_AML" to listOf("kyb", "aml")
    )

    /**
     * Unknown features add nothing, and the set removes duplicates. For example, OCR, LIVENESS and
     * KYB_COMPANY_AML give document, face, kyb and aml.
     */
    fun getRelevantRiskGroupIds(sessionFeatures: List<String>): Set<String> =
        sessionFeatures.flatMapTo(mutableSetOf()) { feature ->
            SESSION_FEATURE_TO_GROUP_IDS[feature].orEmpty()
        }

    fun isScenarioInScope(scenario: SandboxScenario, relevantGroupIds: Set<String>): Boolean {
        val groups = scenario.features.mapNotNull { FEATURE_TO_GROUP_ID[it] }.toSet()
        // A scenario with no recognised features, including an empty list, counts as applying
        // everywhere and is always in scope.
        if (groups.isEmpty()) return true
        // For example, a scenario with only AML maps to aml and is in scope only when aml is in
        // the relevant set.
        return groups.any { it in relevantGroupIds }
    }
}
