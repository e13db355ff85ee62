package com.brilelia.nativeapp.feature.convert

import org.json.JSONObject

/**
 * Returns null when either currency object or symbol is unusable, skipping that row.
 */
fun convertPair(row: JSONObject): ConvertPair? {
    val from = row.optJSONObject("fromCurrency") ?: return null
    val to = row.optJSONObject("toCurrency") ?: return null
    val fromSymbol = from.optString("currencySymbol").trim()
    val toSymbol = to.optString("currencySymbol").trim()
    // A JSON null comes back as the text "null", so it is rejected like a blank.
    if (fromSymbol.isBlank() || toSymbol.isBlank() || fromSymbol == "null" || toSymbol == "null") return null
    return ConvertPair(
        from = fromSymbol,
        to = toSymbol,
        fromIcon = from.convertPairLogo(),
        toIcon = to.convertPairLogo()
    )
}

// First usable icon value among the known keys, or an empty string.
private fun JSONObject.convertPairLogo(): String = listOf("image", "icon", "logo")
    .asSequence()
    .map { optString(it).trim() }
    .firstOrNull { it.isNotBlank() && it != "null" }
    .orEmpty()

/**
 * When a symbol repeats across pairs, the last non-blank icon wins.
 */
fun convertAssetIcons(pairs: List<ConvertPair>): Map<String, String> = buildMap {
    pairs.forEach { pair ->
        if (pair.fromIcon.isNotBlank()) put(pair.from, pair.fromIcon)
        if (pair.toIcon.isNotBlank()) put(pair.to, pair.toIcon)
    }
}
