package com.brilelia.nativeapp.feature.account

/** The countries registration accepts: ISO region code to the dialling code sent as countrycode. */
object Region {
    val small: List<Pair<String, String>> = listOf(
        "IN" to "+91",
        "AE" to "+971",
        "GB" to "+44",
        "SG" to "+65",
        "US" to "+1",
    )
}
