package com.brilelia.nativeapp.data

import java.math.BigDecimal
import org.json.JSONArray
import org.json.JSONObject

/**
 * Parses the value's string form, so JSON numbers and numeric strings both work. Non-numeric text
 * throws.
 */
private fun JSONObject.decimal(key: String): BigDecimal = BigDecimal(get(key).toString())

private fun JSONArray.objects(): List<JSONObject> = List(length()) { getJSONObject(it) }
