/*
 * A callback that returns a copy of the captured form state with only addressLine2 replaced.
 */
package me.didit.sdk.features.kyb.components

internal class CompanyFormFieldsSetAddressLine2(
    private val state: CompanyFormState,
    private val value: String,
) : () -> CompanyFormState {
    override fun invoke(): CompanyFormState = state.copy(addressLine2 = value)
}
