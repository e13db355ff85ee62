/*
 * Wraps a select callback and one country option, so invoking it reports that option's code.
 */
package me.didit.sdk.features.questionnaire.components.inputs

internal class PhoneCountrySelectAction(
    private val onSelect: (String) -> Unit,
    private val option: PhoneCountryOption,
) : () -> Unit {
    override fun invoke() = onSelect(option.code)
}
