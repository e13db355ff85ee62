/*
 * A callback that returns a copy of the captured form state with only businessType replaced.
 */
package me.didit.sdk.features.kyb.components

internal class CompanyFormFieldsSetBusinessType(
    private val state: CompanyFormState,
    private val value: String,
) : () -> CompanyFormState {
    override fun invoke(): CompanyFormState = state.copy(businessType = value)
}
