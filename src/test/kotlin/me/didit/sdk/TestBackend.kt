package me.didit.sdk

import android.os.Looper
import com.brilelia.stubs.verification.VerificationBackend
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf

/**
 * One verification backend per test JVM (the SDK keeps its client from the first initialize);
 * [clockShift] moves its clock (e.g. to create a session in the past).
 */
object TestBackend {
    var clockShift = 0L

    private val server: VerificationBackend by lazy { VerificationBackend.start { System.currentTimeMillis() + clockShift } }

    /** The backend, with the SDK's hosts pointed at it (other tests may have cleared the setting). */
    val backend: VerificationBackend
        get() = server.also { backend ->
            val others = System.getProperty("brilelia.hosts").orEmpty().split(',')
                .filter { it.isNotBlank() && it.substringBefore('=') !in setOf(VerificationBackend.API_HOST, VerificationBackend.WEB_HOST) }
            System.setProperty("brilelia.hosts", (others + backend.hosts).joinToString(","))
        }

    /** Runs the main looper until [condition] holds (network answers arrive on other threads). */
    fun awaitMain(timeoutSeconds: Long = 10, condition: () -> Boolean) {
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(timeoutSeconds)
        while (!condition()) {
            check(System.nanoTime() < end) { "Timed out waiting on the main looper" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
