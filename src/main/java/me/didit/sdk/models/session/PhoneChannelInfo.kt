/*
 * Copies the retry limit from the raw channel info model.
 */
package me.didit.sdk.models.session

/** Channel info (max retries). */
data class PhoneChannelInfo(val maxRetries: Int) {
    companion object {
        fun from(raw: PhoneChannelInfoRaw) = PhoneChannelInfo(raw.maxRetries)
    }
}
