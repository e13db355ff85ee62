/*
 * Holds the user id and token of a loaded customer session.
 */
package com.brilelia.nativeapp.core.session

data class CustomerSession(val userId: String, val token: String)
