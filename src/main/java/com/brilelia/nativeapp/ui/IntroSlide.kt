package com.brilelia.nativeapp.ui

/** One page of the product introduction; a line break in [title] splits its two lines. */
data class IntroSlide(val title: String)
