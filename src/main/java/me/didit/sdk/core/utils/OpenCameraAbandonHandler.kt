/*
 * Sets the shared abandoned flag whenever invoked, whatever cause is passed in.
 */
package me.didit.sdk.core.utils

import java.util.concurrent.atomic.AtomicBoolean

internal class OpenCameraAbandonHandler(
    private val abandoned: AtomicBoolean,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        abandoned.set(true)
    }
}
