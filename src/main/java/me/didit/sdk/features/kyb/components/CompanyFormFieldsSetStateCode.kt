/*
 * A callback that returns a copy of the form state whose stateCode is the chosen UsState's code,
 * not the UsState object itself.
 */
package me.didit.sdk.features.kyb.components

import me.didit.sdk.features.kyb.UsState

internal class CompanyFormFieldsSetStateCode(
    private val state: CompanyFormState,
    private val usState: UsState,
) : () -> CompanyFormState {
    override fun invoke(): CompanyFormState = state.copy(stateCode = usState.code)
}
