package me.didit.sdk.features.kyb

/** A US state (or DC) for a state-level registry search; [code] is its postal code. */
data class UsState(val code: String, val name: String)

private val US_STATES = listOf(
    UsState("AL", "Alabama"), UsState("AK", "Alaska"), UsState("AZ", "Arizona"),
    UsState("AR", "Arkansas"), UsState("CA", "California"), UsState("CO", "Colorado"),
    UsState("CT", "Connecticut"), UsState("DE", "Delaware"), UsState("DC", "District of Columbia"),
    UsState("FL", "Florida"), UsState("GA", "Georgia"), UsState("HI", "Hawaii"),
    UsState("ID", "Idaho"), UsState("IL", "Illinois"), UsState("IN", "Indiana"),
    UsState("IA", "Iowa"), UsState("KS", "Kansas"), UsState("KY", "Kentucky"),
    UsState("LA", "Louisiana"), UsState("ME", "Maine"), UsState("MD", "Maryland"),
    UsState("MA", "Massachusetts"), UsState("MI", "Michigan"), UsState("MN", "Minnesota"),
    UsState("MS", "Mississippi"), UsState("MO", "Missouri"), UsState("MT", "Montana"),
    UsState("NE", "Nebraska"), UsState("NV", "Nevada"), UsState("NH", "New Hampshire"),
    UsState("NJ", "New Jersey"), UsState("NM", "New Mexico"), UsState("NY", "New York"),
    UsState("NC", "North Carolina"), UsState("ND", "North Dakota"), UsState("OH", "Ohio"),
    UsState("OK", "Oklahoma"), UsState("OR", "Oregon"), UsState("PA", "Pennsylvania"),
    UsState("RI", "Rhode Island"), UsState("SC", "South Carolina"), UsState("SD", "South Dakota"),
    UsState("TN", "Tennessee"), UsState("TX", "Texas"), UsState("UT", "Utah"),
    UsState("VT", "Vermont"), UsState("VA", "Virginia"), UsState("WA", "Washington"),
    UsState("WV", "West Virginia"), UsState("WI", "Wisconsin"), UsState("WY", "Wyoming"),
)

fun isUSCountry(alpha2Code: String): Boolean = alpha2Code.equals("US", ignoreCase = true)

/** The state's name for a postal code (any case), or null for an unknown code. */
fun usStateName(code: String): String? = US_STATES.firstOrNull { it.code.equals(code.trim(), ignoreCase = true) }?.name

/** States whose name or code contains [query] (any case); all of them for a blank query. */
fun searchUsStates(query: String): List<UsState> {
    val q = query.trim()
    if (q.isEmpty()) return US_STATES
    return US_STATES.filter { it.name.contains(q, ignoreCase = true) || it.code.equals(q, ignoreCase = true) }
}

/** The search country: the alpha-2 code, with the state for the US (`US-CA`). */
fun buildSearchCountryCode(alpha2Code: String, usState: String?): String {
    val country = alpha2Code.trim().uppercase()
    val state = usState?.trim()?.uppercase().orEmpty()
    return if (isUSCountry(country) && state.isNotEmpty()) "$country-$state" else country
}

/** A search country split into its alpha-2 code and state (`US-CA` gives US and CA); "" for parts absent. */
fun splitSearchCountryCode(code: String?): Pair<String, String> {
    val value = code?.trim()?.uppercase().orEmpty()
    return value.substringBefore('-') to value.substringAfter('-', "")
}
