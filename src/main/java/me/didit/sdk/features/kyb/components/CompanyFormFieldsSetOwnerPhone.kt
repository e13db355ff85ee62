/*
 * A callback that returns a copy of the form state with only ownerPhone replaced.
 */
package me.didit.sdk.features.kyb.components

internal class CompanyFormFieldsSetOwnerPhone(
    private val state: CompanyFormState,
    private val value: String,
) : () -> CompanyFormState {
    override fun invoke(): CompanyFormState = state.copy(ownerPhone = value)
}
