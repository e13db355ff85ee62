/*
 * A callback that returns a copy of the form state with only tradeName replaced.
 */
package me.didit.sdk.features.kyb.components

internal class CompanyFormFieldsSetTradeName(
    private val state: CompanyFormState,
    private val value: String,
) : () -> CompanyFormState {
    override fun invoke(): CompanyFormState = state.copy(tradeName = value)
}
