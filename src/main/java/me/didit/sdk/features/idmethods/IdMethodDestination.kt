package me.didit.sdk.features.idmethods

/** Where the ID-method flow goes next. */
internal sealed class IdMethodDestination {
    /** The ID-method flow is finished. */
    object Complete : IdMethodDestination()

    /** Show the given screen. */
    data class Screen(val screen: IdMethodScreen) : IdMethodDestination()
}
