package me.didit.sdk.features.idmethods

/**
 * A group of method options to show for one verification method.
 *
 * @property isAlternative true when the user picks ONE of several independent options; false for a
 *  stacked group whose options render alongside one another.
 */
internal data class MethodGroup(
    val method: IdVerificationMethod,
    val options: List<MethodOption>,
    val isAlternative: Boolean,
)
