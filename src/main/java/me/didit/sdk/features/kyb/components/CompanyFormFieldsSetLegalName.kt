/*
 * A callback that returns a copy of the form state with only legalName replaced.
 */
package me.didit.sdk.features.kyb.components

internal class CompanyFormFieldsSetLegalName(
    private val state: CompanyFormState,
    private val value: String,
) : () -> CompanyFormState {
    override fun invoke(): CompanyFormState = state.copy(legalName = value)
}
