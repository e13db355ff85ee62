/*
 * Lists the phone verification channels with their wire value, label, icon name and icon colour.
 * Gson uses the lowercase SerializedName strings, and from matches the same values ignoring case,
 * returning null for unknown ones.
 */
package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

/**
 * Phone verification channel.
 */
enum class PhoneChannel(val value: String, val displayName: String) {
    @SerializedName("sms") SMS("sms", "SMS"),
    @SerializedName("whatsapp") WHATSAPP("whatsapp", "WhatsApp"),
    @SerializedName("telegram") TELEGRAM("telegram", "Telegram"),
    @SerializedName("viber") VIBER("viber", "Viber");

    /** Icon name for this channel. */
    val iconName: String
        get() = when (this) {
            SMS -> "messages"
            WHATSAPP -> "whatsapp"
            TELEGRAM -> "telegram"
            VIBER -> "viber"
        }

    /** Icon color hex. */
    val iconColor: String
        get() = when (this) {
            SMS -> "#9DA1A1"
            WHATSAPP -> "#075E54"
            TELEGRAM -> "#0088cc"
            VIBER -> "#7360F2"
        }

    /** Whether this channel uses a custom asset icon. */
    val usesCustomIcon: Boolean get() = true

    companion object {
        /**
         * PhoneCountryChannels.from relies on this null to drop unknown keys, so "SMS" and "sms"
         * both map to SMS.
         */
        fun from(value: String): PhoneChannel? =
            entries.find { it.value.equals(value, ignoreCase = true) }
    }
}
