/*
 * Turns a content-type function on options into the index-based form that lazy list items take.
 */
package me.didit.sdk.features.questionnaire.components.inputs

internal class QuestionnairePhoneItemsContentType(
    private val contentType: (PhoneCountryOption) -> Any?,
    private val items: List<PhoneCountryOption>,
) : (Int) -> Any? {
    /**
     * Index must be within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
