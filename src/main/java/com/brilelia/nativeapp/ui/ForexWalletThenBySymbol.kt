/*
 * Adds a tie-break that orders JSON object rows by their symbol text.
 */
package com.brilelia.nativeapp.ui

import org.json.JSONObject

internal fun <T> Comparator<T>.thenBySymbol(): Comparator<T> = thenBy { row ->
    (row as JSONObject).optString("symbol")
}
