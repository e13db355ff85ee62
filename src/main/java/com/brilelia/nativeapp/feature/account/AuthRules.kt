/*
 * Checks sign-in input without shared state. Emails, names and passwords return booleans, while
 * phone numbers are normalized to a plus-prefixed form or null. validIdentifier accepts either an
 * email or a phone number, and passwordStrength returns 4 only when validPassword passes.
 */
package com.brilelia.nativeapp.feature.account

object AuthRules {
    fun validEmail(value: String): Boolean {
        val email = value.trim()
        return email.length <= 70 &&
            ".." !in email &&
            email.substringBefore('@').length <= 64 &&
            email.matches(Regex("^[A-Za-z0-9](?:[A-Za-z0-9._-]*[A-Za-z0-9])?@(?:[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?\\.)+[A-Za-z]{2,}$"))
    }

    fun loginPhone(value: String): String? {
        var raw = value.trim().replace(Regex("[\\s()-]"), "")
        // A leading 00 becomes +, so "00441234567890" turns into "+441234567890".
        if (raw.startsWith("00")) raw = "+${raw.drop(2)}"
        // Ten digits starting with 6 to 9 get +91, so "98765 43210" becomes "+919876543210" once
        // the spaces are stripped.
        if (raw.matches(Regex("^[6-9][0-9]{9}$"))) raw = "+91$raw"
        if (raw.matches(Regex("^91[6-9][0-9]{9}$"))) raw = "+$raw"
        return raw.takeIf { it.matches(Regex("^\\+[1-9][0-9]{7,14}$")) }
    }

    fun validIdentifier(value: String): Boolean = validEmail(value) || loginPhone(value) != null

    fun validName(value: String): Boolean {
        val name = value.trim()
        // Types 15 and 16 are Character.CONTROL and Character.FORMAT.
        return name.length in 2..100 &&
            value.any(Char::isLetter) &&
            value.none { it == '<' || it == '>' || Character.getType(it) in setOf(15, 16) }
    }

    fun validPassword(value: String): Boolean =
        value.length in 12..128 &&
            value.all { it.code in 33..126 } &&
            value.any { it in 'a'..'z' } &&
            value.any { it in 'A'..'Z' } &&
            value.any { it in '0'..'9' } &&
            value.any { !it.isLetterOrDigit() }

    fun passwordStrength(value: String): Int {
        if (value.isEmpty()) return 0
        if (validPassword(value)) return 4
        val checks = listOf(
            value.length >= 12,
            value.any(Char::isUpperCase) && value.any(Char::isLowerCase),
            value.any(Char::isDigit),
            value.any { !it.isLetterOrDigit() },
        )
        // A non-empty password that fails validation scores 1 to 3. For example, "abc" meets no
        // check yet still scores 1.
        return checks.count { it }.coerceIn(1, 3)
    }
}
