/*
 * A callback that returns a copy of the form state with incorporationDate set; the date picker
 * confirm callback passes it the formatted date.
 */
package me.didit.sdk.features.kyb.components

internal class CompanyFormFieldsSetIncorporationDate(
    private val state: CompanyFormState,
    private val value: String,
) : () -> CompanyFormState {
    override fun invoke(): CompanyFormState = state.copy(incorporationDate = value)
}
