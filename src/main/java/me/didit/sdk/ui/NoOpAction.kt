package me.didit.sdk.ui

/** No-op callback. */
internal object NoOpAction : () -> Unit {
    /**
     * This is a single shared instance. Use it where a callback is required but nothing should
     * happen.
     */
    override fun invoke() {
        // intentionally empty
    }
}
