/*
 * Adapts AccountViewModel.saveProfile to a three-string function type, so it can be passed as a
 * plain callback.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.feature.account.AccountViewModel

private class SaveProfileAction34(private val model: AccountViewModel) : (String, String, String) -> Unit {
    /**
     * Arguments are forwarded in the order first name, last name, phone.
     */
    override fun invoke(firstName: String, lastName: String, phone: String) {
        model.saveProfile(firstName, lastName, phone)
    }
}
