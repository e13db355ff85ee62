/*
 * A callback that returns a copy of the form state with only ownerName replaced.
 */
package me.didit.sdk.features.kyb.components

internal class CompanyFormFieldsSetOwnerName(
    private val state: CompanyFormState,
    private val value: String,
) : () -> CompanyFormState {
    override fun invoke(): CompanyFormState = state.copy(ownerName = value)
}
