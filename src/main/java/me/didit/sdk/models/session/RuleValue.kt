/*
 * Turns any JSON element into one of six typed cases and offers lenient string, number and list
 * views of whichever case it holds. from() is the entry point, and the getters let callers read a
 * value without checking its case first.
 */
package me.didit.sdk.models.session

import com.google.gson.JsonElement

sealed class RuleValue {
    data class StringValue(val value: String) : RuleValue()
    data class IntValue(val value: Int) : RuleValue()
    data class DoubleValue(val value: Double) : RuleValue()
    data class BoolValue(val value: Boolean) : RuleValue()
    data class ArrayValue(val value: List<String>) : RuleValue()
    data object NullValue : RuleValue()

    /**
     * Arrays join with commas and no spaces, so ["a","b"] reads as "a,b"; only NullValue yields
     * null.
     */
    val stringValue: String?
        get() = when (this) {
            is StringValue -> value
            is IntValue -> value.toString()
            is DoubleValue -> value.toString()
            is BoolValue -> value.toString()
            is ArrayValue -> value.joinToString(",")
            NullValue -> null
        }

    /**
     * Booleans give 1.0 or 0.0 and arrays their length, so ["x","y"] gives 2.0; a non-numeric
     * string gives null.
     */
    val doubleValue: Double?
        get() = when (this) {
            is IntValue -> value.toDouble()
            is DoubleValue -> value
            is StringValue -> value.toDoubleOrNull()
            is BoolValue -> if (value) 1.0 else 0.0
            is ArrayValue -> value.size.toDouble()
            NullValue -> null
        }

    /**
     * A lone string becomes a one-item list; numbers, booleans and null give an empty list, never
     * null.
     */
    val arrayValue: List<String>
        get() = when (this) {
            is ArrayValue -> value
            is StringValue -> listOf(value)
            else -> emptyList()
        }

    companion object {
        fun from(element: JsonElement?): RuleValue {
            // A missing element and an explicit JSON null both become NullValue.
            if (element == null || element.isJsonNull) return NullValue
            if (element.isJsonPrimitive) {
                val prim = element.asJsonPrimitive
                if (prim.isBoolean) return BoolValue(prim.asBoolean)
                if (prim.isNumber) {
                    val num = prim.asNumber
                    // Whole numbers within Int range become IntValue, so 3.0 gives IntValue(3) and 2.5 gives
                    // DoubleValue(2.5).
                    return if (num.toDouble() == num.toInt().toDouble()) {
                        IntValue(num.toInt())
                    } else {
                        DoubleValue(num.toDouble())
                    }
                }
                if (prim.isString) return StringValue(prim.asString)
            }
            if (element.isJsonArray) {
                // Only string items are kept: ["a", 1, "b"] becomes ArrayValue(["a","b"]), and an
                // array with no strings becomes an empty ArrayValue.
                val values = element.asJsonArray.mapNotNull { item ->
                    if (item.isJsonPrimitive && item.asJsonPrimitive.isString) item.asString else null
                }
                return ArrayValue(values)
            }
            // JSON objects fall through to here and become NullValue.
            return NullValue
        }
    }
}
