package com.brilelia.nativeapp.ui.design

import java.math.BigDecimal

// The names the screens use for the theme's tokens, the glass local and the number formats. They
// stand in their own file so that their JVM getters do not clash with those of Gold, LocalGlass...

val gold = Gold
val canvas = Canvas
val panel = Panel
val raised = Raised
val ink = Ink
val muted = Muted
val positive = Positive
val negative = Negative
val hairline = Hairline
val border = Hairline
val line = Hairline

val localGlass = LocalGlass

fun number(value: BigDecimal, maxDecimals: Int = 8): String = value.number(maxDecimals)

fun money(value: BigDecimal): String = value.money()

fun percent(value: BigDecimal): String = value.percent()
