/*
 * A callback that returns a copy of the form state with only city replaced.
 */
package me.didit.sdk.features.kyb.components

internal class CompanyFormFieldsSetCity(
    private val state: CompanyFormState,
    private val value: String,
) : () -> CompanyFormState {
    override fun invoke(): CompanyFormState = state.copy(city = value)
}
