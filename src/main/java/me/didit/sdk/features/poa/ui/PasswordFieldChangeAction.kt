/*
 * Copies each edit of the password field into its state holder unfiltered, including an empty
 * string.
 */
package me.didit.sdk.features.poa.ui

internal class PasswordFieldChangeAction(
    private val passwordFieldValue: androidx.compose.runtime.MutableState<String>
) : (String) -> Unit {
    override fun invoke(input: String) {
        passwordFieldValue.value = input
    }
}
