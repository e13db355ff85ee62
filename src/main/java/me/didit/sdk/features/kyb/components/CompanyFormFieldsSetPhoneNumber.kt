/*
 * A callback that returns a copy of the form state with only phoneNumber replaced.
 */
package me.didit.sdk.features.kyb.components

internal class CompanyFormFieldsSetPhoneNumber(
    private val state: CompanyFormState,
    private val value: String,
) : () -> CompanyFormState {
    override fun invoke(): CompanyFormState = state.copy(phoneNumber = value)
}
