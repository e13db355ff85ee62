/*
 * A callback that returns a copy of the form state with only postalCode replaced.
 */
package me.didit.sdk.features.kyb.components

internal class CompanyFormFieldsSetPostalCode(
    private val state: CompanyFormState,
    private val value: String,
) : () -> CompanyFormState {
    override fun invoke(): CompanyFormState = state.copy(postalCode = value)
}
