package com.brilelia.nativeapp.ui

import java.util.Locale

// Orders ISO region codes by their localized country name.
internal class NativeAuthFormCountryOrder<T> : Comparator<T> {
    /**
     * Items must be String or null; a null region yields an empty name, sorting first.
     */
    override fun compare(left: T?, right: T?): Int = compareValues(
        Locale.Builder().setRegion(left as String?).build().displayCountry,
        Locale.Builder().setRegion(right as String?).build().displayCountry,
    )
}
