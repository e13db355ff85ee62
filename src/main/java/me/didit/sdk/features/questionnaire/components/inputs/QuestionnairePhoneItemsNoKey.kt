/*
 * A key function that ignores its argument and always returns null.
 */
package me.didit.sdk.features.questionnaire.components.inputs

internal object QuestionnairePhoneItemsNoKey : (Any) -> Nothing? {
    override fun invoke(index: Any): Nothing? = null
}
