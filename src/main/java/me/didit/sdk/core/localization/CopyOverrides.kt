package me.didit.sdk.core.localization

import me.didit.sdk.models.session.SessionCurrentStep

/**
 * Developer-supplied UI copy.
 *
 * Every customisable string is identified by a stable canonical key (the [keyMap] keys). The
 * developer supplies replacement text per locale, per canonical key; the copy for the session
 * language is interpolated for the dynamic tokens and projected onto the matching Android string
 * resources.
 *
 * The projection is key-level: copy that was not customized is left untouched and still renders
 * the bundled copy. A single override may feed multiple native string resources; all of them are
 * pinned so they stay in agreement.
 *
 * Dynamic tokens: `{stepIndex}` (1-based position of the step within the flow), `{stepTotal}`
 * (total front-facing steps in the flow), and `{appName}` (the app name, falling back to
 * [DEFAULT_APP_NAME] when missing or blank).
 */
object CopyOverrides {

    const val DEFAULT_APP_NAME = "ExampleApp"

    /**
     * Canonical keys -> Android string resources (usually one). Unmapped keys are skipped by
     * the resolver.
     */
    val keyMap: Map<String, List<String>> = mapOf(
        "welcome.title" to listOf("start_title"),
        "welcome.subtitle" to listOf("start_subtitle"),
        "welcome.cta" to listOf("start_continue"),
        "welcome.step.document" to listOf("feature_id_verification"),
        "welcome.step.selfie" to listOf("feature_face_verification"),
        "welcome.step.questionnaire" to listOf("feature_questionnaire"),
        "document.select.title" to listOf("document_select_title"),
        "document.select.subtitle" to listOf("document_select_subtitle"),
        "document.select.countryLabel" to listOf("document_country_label"),
        "document.select.privacyNote" to listOf("document_info_protection"),
        "document.select.cta" to listOf("document_take_photo_front"),
        "document.type.idCard" to listOf("document_type_id_card"),
        "document.type.passport" to listOf("document_type_passport"),
        "document.capture.title" to listOf("document_camera_front_title"),
        "document.capture.hint1" to listOf("document_camera_recommendation_1"),
        "document.capture.hint2" to listOf("document_camera_recommendation_2"),
        "document.capture.hint3" to listOf("document_camera_recommendation_3"),
        "document.capture.holdStill" to listOf("instruction_hold_still"),
        "selfie.intro.title" to listOf("face_intro_title"),
        "selfie.intro.subtitle" to listOf("face_intro_description"),
        "selfie.intro.hint1" to listOf("face_intro_recommendation1"),
        "selfie.intro.hint2" to listOf("face_intro_recommendation2"),
        "selfie.intro.hint3" to listOf("face_intro_recommendation3"),
        "selfie.intro.cta" to listOf("face_intro_continue"),
        "questionnaire.back" to listOf("questionnaire_back"),
        "questionnaire.submit" to listOf("questionnaire_submit"),
        "done.submitted.title" to listOf("done_pending_title"),
        "done.submitted.description" to listOf("done_pending_description"),
        "done.cta" to listOf("done_continue"),
        "common.continue" to listOf("common_continue", "feature_transition_continue"),
        "common.cancel" to listOf("common_cancel"),
        "common.retry" to listOf("common_try_again"),
        "common.takePhoto" to listOf("document_take_photo_front"),
        "common.uploadPhoto" to listOf("document_choose_from_device"),
        "common.loading" to listOf("common_loading"),
    )

    /**
     * The front-facing step each step-number-bearing key belongs to, used to resolve
     * `{stepIndex}`. Keys absent from this map that contain `{stepIndex}` are skipped, except
     * `welcome.*` keys, which resolve to the first step when the flow has any steps.
     */
    private val stepOwner: Map<String, SessionCurrentStep> = mapOf(
        "welcome.step.document" to SessionCurrentStep.OCR,
        "welcome.step.selfie" to SessionCurrentStep.FACE,
        "welcome.step.questionnaire" to SessionCurrentStep.QUESTIONNAIRE,
        "document.select.title" to SessionCurrentStep.OCR,
        "document.select.subtitle" to SessionCurrentStep.OCR,
        "document.select.cta" to SessionCurrentStep.OCR,
        "document.capture.title" to SessionCurrentStep.OCR,
        "selfie.intro.title" to SessionCurrentStep.FACE,
        "selfie.intro.subtitle" to SessionCurrentStep.FACE,
        "selfie.intro.cta" to SessionCurrentStep.FACE,
        "questionnaire.back" to SessionCurrentStep.QUESTIONNAIRE,
        "questionnaire.submit" to SessionCurrentStep.QUESTIONNAIRE,
    )

    /**
     * Canonical Android string-resource name -> resolved text for the session language.
     * Consulted by [CopyOverrideResources]; empty whenever no copy overrides apply.
     */
    @Volatile
    var active: Map<String, String> = emptyMap()
        /**
         * Only apply and clear replace it, each time with a whole new map, so readers never see a
         * partly built one.
         */
        private set

    /**
     * Front-facing steps in flow order: unknown, finished and backend-only steps excluded,
     * duplicates dropped, at most one face step.
     */
    fun frontFacingSteps(features: List<String>): List<SessionCurrentStep> {
        // Order follows first appearance. Example: OCR, OCR, a face step, another face step gives
        // OCR and the first face step.
        val list = mutableListOf<SessionCurrentStep>()
        for (raw in features) {
            val step = SessionCurrentStep.from(raw)
            if (step == SessionCurrentStep.UNKNOWN || step == SessionCurrentStep.FINISHED) continue
            if (step.isBackendOnly) continue
            // All face-step kinds share one slot, so the first one in the flow wins.
            if (step.isFaceStep) {
                if (list.any { it.isFaceStep }) continue
            } else {
                if (list.contains(step)) continue
            }
            list.add(step)
        }
        return list
    }

    /**
     * Resolves the developer's overrides against the session and makes them the active
     * Android resource overrides.
     *
     * @param overrides the developer's copy, keyed locale code -> canonical key -> text.
     * @param language the session language.
     * @param appName the app name used for `{appName}`.
     * @param features the session's flow, to resolve `{stepIndex}` and `{stepTotal}`.
     */
    fun apply(
        overrides: Map<String, Map<String, String>>?,
        language: SupportedLanguage,
        appName: String?,
        features: List<String>,
    ) {
        active = resolve(overrides, language, appName, features)
    }

    /** Clears the active overrides. */
    fun clear() { active = emptyMap() }

    /**
     * Pure resolution: overrides -> Android resource map for [language]. Unmapped or
     * unresolvable entries are skipped (kept on the bundled default), never thrown.
     */
    fun resolve(
        overrides: Map<String, Map<String, String>>?,
        language: SupportedLanguage,
        appName: String?,
        features: List<String>,
    ): Map<String, String> {
        // No copy for the session language means no overrides at all. Other locales are never used
        // as a fallback.
        val perLang = overrides?.get(language.code) ?: return emptyMap()
        if (perLang.isEmpty()) return emptyMap()
        val steps = frontFacingSteps(features)
        val result = mutableMapOf<String, String>()
        // common.* first so key-specific entries can win where they overlap.
        val ordered = perLang.entries.sortedByDescending { it.key.startsWith("common.") }
        for ((key, template) in ordered) {
            val resources = keyMap[key] ?: continue
            // A skipped key leaves any value already written for its resources. A common entry
            // still applies where the specific one cannot resolve.
            val text = interpolate(template, key, appName, steps) ?: continue
            // Every mapped resource gets the same text, e.g. common.continue sets both
            // common_continue and feature_transition_continue.
            for (resName in resources) result[resName] = text
        }
        return result
    }

    private fun interpolate(
        template: String,
        canonicalKey: String,
        appName: String?,
        steps: List<SessionCurrentStep>,
    ): String? {
        var text = template
        if (text.contains("{appName}")) {
            // Null, empty or whitespace-only names fall back to DEFAULT_APP_NAME. Other names are
            // trimmed.
            val name = appName?.trim().orEmpty().ifEmpty { DEFAULT_APP_NAME }
            text = text.replace("{appName}", name)
        }
        if (text.contains("{stepTotal}")) {
            // With no front-facing steps the key is dropped rather than showing a total of 0.
            if (steps.isEmpty()) return null
            text = text.replace("{stepTotal}", steps.size.toString())
        }
        if (text.contains("{stepIndex}")) {
            val owner = stepOwner[canonicalKey]
            val index = when {
                // A face owner matches whichever face step the flow kept. Example: with steps OCR,
                // FACE, QUESTIONNAIRE, "Step {stepIndex} of {stepTotal}" on questionnaire.submit
                // gives "Step 3 of 3".
                owner != null -> steps.indexOfFirst { if (owner.isFaceStep) it.isFaceStep else it == owner }
                // Welcome keys without an owner, such as welcome.title, always show step 1.
                canonicalKey.startsWith("welcome.") && steps.isNotEmpty() -> 0
                else -> -1
            }
            // The owner step is absent from this flow, so the key keeps its bundled text.
            if (index < 0) return null
            text = text.replace("{stepIndex}", (index + 1).toString())
        }
        return text
    }

    /** Which rung of the start-title ladder `start_title` resolved from. */
    sealed class StartTitleSelection {
        object Override : StartTitleSelection()
        data class Whitelabel(val appName: String) : StartTitleSelection()
        object Kyb : StartTitleSelection()
        object Standard : StartTitleSelection()
    }

    /**
     * The start-screen title ladder:
     *  - [hasOverride] on a non-KYB session → [StartTitleSelection.Override]
     *  - otherwise [appName] non-null → [StartTitleSelection.Whitelabel]
     *  - otherwise KYB → [StartTitleSelection.Kyb]
     *  - otherwise → [StartTitleSelection.Standard]
     */
    fun resolveStartTitleSelection(
        hasOverride: Boolean,
        appName: String?,
        isKybSession: Boolean,
    ): StartTitleSelection = when {
        // KYB sessions ignore the override and fall through to the rungs below.
        hasOverride && !isKybSession -> StartTitleSelection.Override
        // Any non-null name, even a blank one, selects this rung. Unlike {appName}, there is no
        // fallback to DEFAULT_APP_NAME here.
        appName != null -> StartTitleSelection.Whitelabel(appName)
        isKybSession -> StartTitleSelection.Kyb
        else -> StartTitleSelection.Standard
    }
}
