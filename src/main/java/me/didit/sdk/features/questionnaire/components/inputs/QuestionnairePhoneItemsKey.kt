package me.didit.sdk.features.questionnaire.components.inputs

/** Key lambda for the LazyColumn items() call, resolved by item index. */
internal class QuestionnairePhoneItemsKey(
    private val key: (PhoneCountryOption) -> String,
    private val items: List<PhoneCountryOption>,
) : (Int) -> String {
    /**
     * Index must lie within items, or List.get throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): String = key(items[index])
}
