package me.didit.sdk.models.kyb

/** Search method value for a registry lookup by registration number. */
const val KYB_SEARCHED_BY_REGISTRATION_NUMBER = "registration_number"

/**
 * Returns true when an email must be collected for this key party: never when
 * `skipVerification` is true; when the role has a setting, only if that role is
 * enabled and requires KYC; otherwise it is required by default.
 */
internal fun partyRequiresEmail(
    role: String?,
    skipVerification: Boolean?,
    roleSettings: List<KybRoleSettingRaw>?
): Boolean {
    // Skipping wins over any role setting.
    if (skipVerification == true) return false
    if (roleSettings == null) return true
    // The role match is exact and case-sensitive; with duplicate settings for a role, the first
    // one decides.
    val matched = roleSettings.firstOrNull { it.role == role }
    // A disabled role needs no email even when requireKyc is set.
    if (matched != null) return matched.enabled && matched.requireKyc
    return true
}

/**
 * Whether the workflow allows the role the user picked. A role without a
 * matching setting, or no settings at all, counts as enabled.
 */
internal fun isRoleEnabled(
    role: String,
    roleSettings: List<KybRoleSettingRaw>?
): Boolean {
    if (roleSettings == null) return true
    val matched = roleSettings.firstOrNull { it.role == role }
    return matched?.enabled ?: true
}
