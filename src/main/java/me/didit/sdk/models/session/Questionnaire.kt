/*
 * Builds the domain questionnaire from its raw form: scalar fields are copied across, the raw
 * section elements become typed sections, and the graph is built for a chosen language. Section
 * parsing drops any entry that is not a JSON object or is flagged as a delimiter. It also drops
 * any object that fails to convert, logging the failure instead of stopping.
 */
package me.didit.sdk.models.session

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonElement

data class Questionnaire(
    val questionnaireId: String,
    val title: String,
    val description: String?,
    val languages: List<String>,
    val defaultLanguage: String,
    val isActive: Boolean,
    val sections: List<QuestionnaireSection>,
    val graph: QuestionnaireGraph?,
) {
    companion object {
        private val gson = Gson()

        fun from(raw: QuestionnaireRaw, language: String?): Questionnaire {
            // A null language falls back to the raw default, and only the graph uses it; sections
            // are parsed without it.
            val lang = language ?: raw.defaultLanguage
            val sections = parseSections(raw.sections)

            return Questionnaire(
                questionnaireId = raw.questionnaireId,
                title = raw.title,
                description = raw.description,
                languages = raw.languages,
                defaultLanguage = raw.defaultLanguage,
                isActive = raw.isActive,
                sections = sections,
                graph = raw.graph?.let { QuestionnaireGraph.from(it, lang) }
            )
        }

        /**
         * Parses a heterogeneous JsonElement array into QuestionnaireSection objects.
         * Skips non-object and delimiter entries.
         */
        private fun parseSections(rawSections: List<JsonElement>?): List<QuestionnaireSection> {
            if (rawSections == null) return emptyList()
            return rawSections.mapNotNull { element ->
                if (!element.isJsonObject) return@mapNotNull null
                val obj = element.asJsonObject
                // An entry counts as a delimiter only when "delimiter" is a JSON primitive that
                // reads as true, so "delimiter": false is still parsed as a section.
                val isDelimiter = obj.has("delimiter")
                    && obj.get("delimiter")?.let { it.isJsonPrimitive && it.asBoolean } == true
                if (isDelimiter) return@mapNotNull null
                // This is a section object
                try {
                    val sectionRaw = gson.fromJson(element, QuestionnaireSectionRaw::class.java)
                    QuestionnaireSection.from(sectionRaw!!)
                } catch (e: Exception) {
                    Log.e("Questionnaire", "Failed to parse section: ${e.message}, json: $element", e)
                    null
                }
            }
        }
    }
}
