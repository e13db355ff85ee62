package me.didit.sdk.core.utils

import java.util.concurrent.atomic.AtomicBoolean

/** Marks session creation as abandoned when invoked. */
internal class AbandonFlagSetter(private val abandoned: AtomicBoolean) : (Throwable?) -> Unit {
    /**
     * The throwable is ignored; any call sets the flag.
     */
    override fun invoke(t: Throwable?) {
        abandoned.set(true)
    }
}
