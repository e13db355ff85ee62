/*
 * A content-type function that returns null for every value it receives.
 */
package com.brilelia.nativeapp.ui

@Suppress("FunctionNaming")
private object MarketSearchNoContentType : kotlin.jvm.functions.Function1<Any?, Nothing?> {
    override fun invoke(value: Any?): Nothing? = null
}
