/*
 * An immutable value holding a busy flag and four nullable strings, defaulting to false and null.
 */
package com.brilelia.nativeapp.feature.account

data class SecurityState(
    val busy: Boolean = false, val secret: String? = null, val enrollmentToken: String? = null,
    val error: String? = null, val message: String? = null,
)
