/*
 * Holds one country's name and the channels it offers, with each channel's retry limit. from
 * converts the raw map. availableChannels sorts by wire value, so the order is sms, telegram,
 * viber, whatsapp.
 */
package me.didit.sdk.models.session

/**
 * Channel availability for a specific country.
 */
data class PhoneCountryChannels(
    val name: String,
    val channels: Map<PhoneChannel, PhoneChannelInfo>
) {
    val availableChannels: List<PhoneChannel>
        get() = channels.keys.sortedBy { it.value }

    fun isChannelAvailable(channel: PhoneChannel): Boolean =
        channels.containsKey(channel)

    fun maxRetries(channel: PhoneChannel): Int? =
        channels[channel]?.maxRetries

    companion object {
        fun from(raw: PhoneCountryChannelsRaw): PhoneCountryChannels {
            // Unknown channel keys are skipped
            val mapped = raw.channels
                ?.mapNotNull { (key, value) ->
                    PhoneChannel.from(key)?.let { it to PhoneChannelInfo.from(value) }
                }
                ?.toMap()
                .orEmpty()
            // A null raw channel map yields an empty channel map.
            return PhoneCountryChannels(name = raw.name, channels = mapped)
        }
    }
}
