package me.didit.sdk.features.sandbox

/**
 * UI-facing model for a single sandbox scenario. The simulation `slug` is
 * what identifies the scenario when arming it on the session.
 */
data class SandboxScenario(
    val slug: String,
    val title: String,
    val description: String,
    val defaultStatus: String,
    val features: List<String>,
) {
    companion object {
        /**
         * Missing optional fields become empty values so the UI needs no null checks. Warnings
         * without a feature are dropped.
         */
        internal fun from(raw: SandboxScenarioRaw): SandboxScenario {
            return SandboxScenario(
                slug = raw.slug,
                title = raw.title,
                description = raw.description ?: "",
                defaultStatus = raw.defaultStatus ?: "",
                features = raw.warnings?.mapNotNull { it.feature } ?: emptyList(),
            )
        }
    }
}
