/*
 * A callback that returns a copy of the captured form state with only registrationNumber replaced.
 */
package me.didit.sdk.features.kyb.components

internal class CompanyFormFieldsSetRegistrationNumber(
    private val state: CompanyFormState,
    private val value: String,
) : () -> CompanyFormState {
    override fun invoke(): CompanyFormState = state.copy(registrationNumber = value)
}
