/*
 * Turns an image delivered to an ImageReader into the attempt's outcome. It takes the latest
 * image, copies the first plane's bytes and decodes them into a bitmap. It then completes the
 * pending continuation through finishCapture, with either a mirrored bitmap or a specific failure.
 */
package me.didit.sdk.core.utils

import android.graphics.BitmapFactory
import android.media.ImageReader
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellableContinuation

internal class StillImageListener(
    private val resumed: AtomicBoolean,
    private val cont: CancellableContinuation<FrontCameraCapture.AttemptOutcome>,
) : ImageReader.OnImageAvailableListener {

    override fun onImageAvailable(reader: ImageReader) {
        if (SdkLogger.isEnabled) {
            Log.i("DiditSDK", "[FrontCameraCapture] onImageAvailable")
        }
        // acquireLatestImage returns null when no image is queued; that case is reported as
        // NO_IMAGE_DELIVERED.
        val image = reader.acquireLatestImage() ?: run {
            if (SdkLogger.isEnabled) {
                Log.w("DiditSDK", "[FrontCameraCapture] acquireLatestImage returned null")
            }
            FrontCameraCapture.finishCapture(
                resumed,
                cont,
                FrontCameraCapture.AttemptOutcome(
                    null,
                    FrontCaptureFailure.NO_IMAGE_DELIVERED,
                ),
            )
            return
        }
        // The bytes are copied before the image is closed, so the Image goes back to the reader
        // even if reading the buffer throws, and decoding works on the copy.
        val bytes = try {
            val buffer = image.planes[0].buffer
            // remaining() sizes the array to the unread part of the buffer; for example, a
            // 48000-byte plane gives a 48000-byte array.
            ByteArray(buffer.remaining()).also { buffer.get(it) }
        } finally {
            image.close()
        }
        // decodeByteArray returns null for data it cannot decode, and that becomes
        // IMAGE_DECODE_FAILED below.
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        if (bitmap == null) {
            if (SdkLogger.isEnabled) {
                Log.w("DiditSDK", "[FrontCameraCapture] JPEG bytes (${bytes.size}) failed to decode")
            }
            FrontCameraCapture.finishCapture(
                resumed,
                cont,
                FrontCameraCapture.AttemptOutcome(
                    null,
                    FrontCaptureFailure.IMAGE_DECODE_FAILED,
                ),
            )
            return
        }
        // Only a decoded bitmap reaches this point, and the success outcome carries its mirrored
        // version with no failure.
        FrontCameraCapture.finishCapture(
            resumed,
            cont,
            FrontCameraCapture.AttemptOutcome(FrontCameraCapture.mirrorBitmap(bitmap), null),
        )
    }
}
