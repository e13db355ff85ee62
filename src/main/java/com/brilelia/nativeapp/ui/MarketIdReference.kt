/*
 * Exposes Market's id property as a property reference whose get casts the receiver to Market.
 */
package com.brilelia.nativeapp.ui

import com.brilelia.nativeapp.data.Market
import kotlin.jvm.internal.PropertyReference1Impl

@Suppress("FunctionNaming")
private object MarketIdReference : PropertyReference1Impl(
    Market::class.java,
    "id",
    "getId()Ljava/lang/String;",
    0,
) {
    /**
     * A receiver that is not a Market fails the cast.
     */
    override fun get(receiver: Any?): Any? = (receiver as Market).id
}
