/*
 * Lists the kinds of questionnaire question, each paired with the exact string that names it, and
 * groups them into display-only items and file inputs.
 */
package me.didit.sdk.models.session

enum class QuestionType(val value: String) {
    SHORT_TEXT("SHORT_TEXT"),
    LONG_TEXT("LONG_TEXT"),
    PARAGRAPH("PARAGRAPH"),
    EMAIL("EMAIL"),
    PHONE("PHONE"),
    TIME("TIME"),
    DATE_PICKER("DATE_PICKER"),
    NUMBER("NUMBER"),
    COUNTRY("COUNTRY"),
    ADDRESS("ADDRESS"),
    DROPDOWN("DROPDOWN"),
    SINGLE_CHOICE("SINGLE_CHOICE"),
    MULTIPLE_CHOICE("MULTIPLE_CHOICE"),
    IMAGE("IMAGE"),
    FILE_UPLOAD("FILE_UPLOAD"),
    CONSENT("CONSENT"),
    SECTION_HEADER("SECTION_HEADER"),
    SEPARATOR("SEPARATOR"),
    HEADING("HEADING");

    val isDisplayOnly: Boolean
        get() = this == SECTION_HEADER || this == SEPARATOR || this == HEADING

    val isFileType: Boolean
        get() = this == IMAGE || this == FILE_UPLOAD

    companion object {
        /**
         * Matching is exact and case-sensitive, so an unknown or differently cased value such as
         * "short_text" gives null instead of throwing.
         */
        fun from(value: String): QuestionType? =
            entries.firstOrNull { it.value == value }
    }
}
