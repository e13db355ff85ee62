// The camera stand-in's hardware (see StandInCamera.kt): Robolectric shadows for what its camera2
// shadows leave out. A capture session's sensor writes [StandInCamera]'s picture into the ImageReaders
// a request targets, one frame per StandInCamera.FRAME_NS, and reports each capture to the request's
// callback; ImageReaders hold those images with their planes; the preview SurfaceView gets its surface
// at the size it asks for; and CameraX's native YUV to RGBA conversion (a library the host cannot load)
// is done here in plain code. Nothing here is used unless a test or the start lists these shadows.
package com.brilelia.stubs.camera

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.PixelFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.hardware.camera2.impl.CameraMetadataNative
import android.hardware.camera2.impl.PhysicalCaptureResultInfo
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.SurfaceView
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** A capture session whose sensor delivers a frame to each target of the current request. */
@Implements(value = CameraCaptureSessionImpl::class, isInAndroidSdk = false)
class StandInCaptureSession {
    @RealObject private lateinit var session: CameraCaptureSessionImpl

    private class Submitted(
        val request: CaptureRequest,
        val callback: CameraCaptureSession.CaptureCallback?,
        val dispatch: (Runnable) -> Unit,
        val sequence: Int,
        val last: Boolean,
    )

    private var repeating: List<Submitted> = emptyList()
    private var repeatingIndex = 0
    private val captures = ArrayDeque<Submitted>()
    private var sequences = 0
    private var frameNumber = 0L
    private var focusLocked = false
    private var sensor: ScheduledExecutorService? = null

    @Implementation
    fun setRepeatingRequest(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?) =
        submit(listOf(request), callback, dispatcher(handler), repeat = true)

    @Implementation
    fun setSingleRepeatingRequest(request: CaptureRequest, executor: Executor, callback: CameraCaptureSession.CaptureCallback?) =
        submit(listOf(request), callback, executor::execute, repeat = true)

    @Implementation
    fun setRepeatingBurst(requests: List<CaptureRequest>, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?) =
        submit(requests, callback, dispatcher(handler), repeat = true)

    @Implementation
    fun setRepeatingBurstRequests(requests: List<CaptureRequest>, executor: Executor, callback: CameraCaptureSession.CaptureCallback?) =
        submit(requests, callback, executor::execute, repeat = true)

    @Implementation
    fun capture(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?) =
        submit(listOf(request), callback, dispatcher(handler), repeat = false)

    @Implementation
    fun captureSingleRequest(request: CaptureRequest, executor: Executor, callback: CameraCaptureSession.CaptureCallback?) =
        submit(listOf(request), callback, executor::execute, repeat = false)

    @Implementation
    fun captureBurst(requests: List<CaptureRequest>, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?) =
        submit(requests, callback, dispatcher(handler), repeat = false)

    @Implementation
    fun captureBurstRequests(requests: List<CaptureRequest>, executor: Executor, callback: CameraCaptureSession.CaptureCallback?) =
        submit(requests, callback, executor::execute, repeat = false)

    @Implementation
    @Synchronized
    fun stopRepeating() {
        repeating = emptyList()
    }

    @Implementation
    @Synchronized
    fun abortCaptures() {
        // Only pending still captures are dropped here, with no callback, and the repeating
        // request keeps running; camera2 clears the repeating request too, lets some in-flight
        // captures complete and reports the others through onCaptureFailed.
        captures.clear()
    }

    @Implementation
    fun close() {
        // Pending still captures are dropped here as well, whereas camera2's close stops only the
        // repeating request and lets captures already submitted complete.
        synchronized(this) {
            sensor?.shutdownNow()
            sensor = null
            repeating = emptyList()
            captures.clear()
        }
        // onClosed runs at once on the closing thread, whereas camera2 delivers it later through
        // the executor the session was created with.
        ReflectionHelpers.getField<CameraCaptureSession.StateCallback>(session, "mStateCallback").onClosed(session)
    }

    private fun dispatcher(handler: Handler?): (Runnable) -> Unit {
        // With no handler, a thread without a looper falls back to the main looper here, where
        // camera2 throws IllegalArgumentException instead.
        val target = handler ?: Handler(Looper.myLooper() ?: Looper.getMainLooper())
        return { target.post(it) }
    }

    @Synchronized
    private fun submit(requests: List<CaptureRequest>, callback: CameraCaptureSession.CaptureCallback?, dispatch: (Runnable) -> Unit, repeat: Boolean): Int {
        // An empty request list is accepted here, and a repeating one just leaves no repeating
        // request, where camera2 rejects an empty burst with IllegalArgumentException.
        val sequence = ++sequences
        val submitted = requests.mapIndexed { i, request -> Submitted(request, callback, dispatch, sequence, i == requests.lastIndex) }
        if (repeat) {
            repeating = submitted
            repeatingIndex = 0
        } else {
            captures.addAll(submitted)
        }
        if (sensor == null) {
            // Frames come every StandInCamera.FRAME_NS whatever the request's frame duration or
            // target FPS range, which a camera2 device would follow.
            sensor = Executors.newSingleThreadScheduledExecutor { Thread(it, "stand-in camera sensor").apply { isDaemon = true } }
                .also { it.scheduleAtFixedRate(::frame, 0, StandInCamera.FRAME_NS, TimeUnit.NANOSECONDS) }
        }
        return sequence
    }

    /** One sensor frame: the next still capture, else the repeating request. */
    private fun frame() {
        val (next, number) = synchronized(this) {
            val next = captures.removeFirstOrNull() ?: repeating.getOrNull(repeatingIndex++ % maxOf(1, repeating.size)) ?: return
            next to ++frameNumber
        }
        try {
            val cameraId = session.device.id
            val timestamp = System.nanoTime()
            for (surface in next.request.targets) StandInImageReader.of(surface)?.expose(cameraId, next.request, timestamp)
            val callback = next.callback ?: return
            val result = TotalCaptureResult(cameraId, CameraMetadataNative(), next.request, next.sequence, number, emptyList(), 0, arrayOf<PhysicalCaptureResultInfo>())
            // Focus locks on a trigger and stays locked until cancelled; exposure and white balance have settled.
            when (next.request.get(CaptureRequest.CONTROL_AF_TRIGGER)) {
                CaptureRequest.CONTROL_AF_TRIGGER_START -> focusLocked = true
                CaptureRequest.CONTROL_AF_TRIGGER_CANCEL -> focusLocked = false
            }
            // The result carries only the keys set below, whereas a camera2 device fills a full
            // capture result; autofocus here reports only locked or passive-focused, never a
            // scanning state.
            val metadata = ReflectionHelpers.getField<CameraMetadataNative>(result, "mResults")
            metadata.set(CaptureResult.SENSOR_TIMESTAMP, timestamp)
            metadata.set(CaptureResult.CONTROL_AF_STATE, if (focusLocked) CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED else CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED)
            metadata.set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED)
            metadata.set(CaptureResult.CONTROL_AWB_STATE, CaptureResult.CONTROL_AWB_STATE_CONVERGED)
            next.request.get(CaptureRequest.CONTROL_AF_MODE)?.let { metadata.set(CaptureResult.CONTROL_AF_MODE, it) }
            next.request.get(CaptureRequest.CONTROL_AE_MODE)?.let { metadata.set(CaptureResult.CONTROL_AE_MODE, it) }
            next.request.get(CaptureRequest.CONTROL_AWB_MODE)?.let { metadata.set(CaptureResult.CONTROL_AWB_MODE, it) }
            next.request.get(CaptureRequest.JPEG_ORIENTATION)?.let { metadata.set(CaptureResult.JPEG_ORIENTATION, it) }
            next.dispatch(Runnable {
                callback.onCaptureStarted(session, next.request, timestamp, number)
                callback.onCaptureCompleted(session, next.request, result)
                // A repeating request's sequence is reported completed after each pass over its
                // list here, whereas camera2 reports it only once the repeating request is stopped
                // or replaced.
                if (next.last) callback.onCaptureSequenceCompleted(session, next.sequence, number)
            })
        } catch (e: Exception) {
            // A session closed under the sensor delivers no more frames.
        }
    }
}

/** An image the sensor wrote: its format, size and planes (row stride, pixel stride, data). */
internal class Frame(val format: Int, val width: Int, val height: Int, val planes: List<Triple<Int, Int, ByteBuffer>>, val timestamp: Long)

/** ImageReader holding the images written to its surface, up to its maxImages (later ones are dropped). */
@Implements(ImageReader::class)
class StandInImageReader {
    @RealObject private lateinit var reader: ImageReader
    private var self: Any? = null
    private val surface = Surface()
    private val queued = ArrayDeque<Frame>()
    private val acquired = Collections.newSetFromMap(IdentityHashMap<Image, Boolean>())

    @Implementation
    protected fun nativeInit(weakSelf: Any, width: Int, height: Int, maxImages: Int, usage: Long, hardwareBufferFormat: Int, dataSpace: Int) {
        self = weakSelf
        synchronized(readers) { readers[surface] = this }
    }

    @Implementation
    protected fun nativeGetSurface(): Surface = surface

    @Implementation
    protected fun nativeClose() {
        synchronized(readers) { readers.remove(surface) }
        synchronized(this) { queued.clear() }
    }

    @Implementation
    @Synchronized
    protected fun nativeImageSetup(image: Image): Int {
        if (acquired.size >= reader.maxImages) return ACQUIRE_MAX_IMAGES
        val frame = queued.removeFirstOrNull() ?: return ACQUIRE_NO_BUFS
        Shadow.extract<StandInSurfaceImage>(image).frame = frame
        ReflectionHelpers.setField(image, "mTimestamp", frame.timestamp)
        acquired += image
        return ACQUIRE_SUCCESS
    }

    @Implementation
    @Synchronized
    protected fun nativeReleaseImage(image: Image) {
        acquired -= image
    }

    @Implementation
    protected fun nativeDetachImage(image: Image, throwISEOnly: Boolean): Int = 0

    @Implementation
    protected fun nativeDiscardFreeBuffers() {
    }

    /** The sensor's image of [cameraId] for [request], in this reader's format and size. */
    internal fun expose(cameraId: String, request: CaptureRequest, timestamp: Long) {
        val picture = StandInCamera.picture(cameraId) ?: return
        val orientation = StandInCamera.sensorOrientation(cameraId)
        val frame = when (reader.imageFormat) {
            ImageFormat.YUV_420_888 -> Pictures.yuv(picture, reader.width, reader.height, orientation, timestamp)
            // The camera applies the request's JPEG orientation to the still's pixels.
            ImageFormat.JPEG -> Pictures.jpeg(picture, reader.width, reader.height, orientation, request.get(CaptureRequest.JPEG_ORIENTATION) ?: 0, timestamp)
            else -> return
        }
        write(frame)
    }

    internal fun write(frame: Frame) {
        synchronized(this) {
            if (queued.size + acquired.size >= reader.maxImages) return
            queued.addLast(frame)
        }
        ReflectionHelpers.callStaticMethod<Unit>(ImageReader::class.java, "postEventFromNative", ClassParameter(Any::class.java, self))
    }

    companion object {
        private const val ACQUIRE_SUCCESS = 0
        private const val ACQUIRE_NO_BUFS = 1
        private const val ACQUIRE_MAX_IMAGES = 2
        private val readers = IdentityHashMap<Surface, StandInImageReader>()

        internal fun of(surface: Surface): StandInImageReader? = synchronized(readers) { readers[surface] }
    }
}

/** An ImageReader's image: the [Frame] the reader handed it. */
@Implements(className = "android.media.ImageReader\$SurfaceImage", isInAndroidSdk = false)
class StandInSurfaceImage {
    @RealObject private lateinit var image: Any
    internal var frame: Frame? = null

    @Implementation
    protected fun nativeCreatePlanes(numPlanes: Int, hardwareBufferFormat: Int, usage: Long): Any {
        val planeClass = Class.forName("android.media.ImageReader\$SurfaceImage\$SurfacePlane")
        val constructor = planeClass.getDeclaredConstructor(image.javaClass, Int::class.java, Int::class.java, ByteBuffer::class.java)
        constructor.isAccessible = true
        val planes = frame!!.planes
        val array = java.lang.reflect.Array.newInstance(planeClass, planes.size)
        planes.forEachIndexed { i, (rowStride, pixelStride, data) -> java.lang.reflect.Array.set(array, i, constructor.newInstance(image, rowStride, pixelStride, data.duplicate())) }
        return array
    }

    @Implementation
    protected fun nativeGetWidth(): Int = frame!!.width

    @Implementation
    protected fun nativeGetHeight(): Int = frame!!.height

    @Implementation
    protected fun nativeGetFormat(readerFormat: Int): Int = frame?.format ?: readerFormat

    @Implementation
    protected fun nativeGetFenceFd(): Int = -1

    @Implementation
    protected fun nativeGetHardwareBuffer(): Any? = null
}

/**
 * SurfaceView whose holder is given a surface of the size it asks for, as the window would give it
 * (a valid surface; the stand-in camera draws nothing on previews).
 */
@Implements(SurfaceView::class)
class StandInSurfaceView : ShadowSurfaceView() {
    init {
        // Robolectric's holder, which never gets a surface, is replaced (its methods stay Robolectric's).
        ReflectionHelpers.setField(ShadowSurfaceView::class.java, this, "fakeSurfaceHolder", Holder())
    }

    class Holder : ShadowSurfaceView.FakeSurfaceHolder() {
        private val surface = object : Surface() {
            override fun isValid() = true
        }

        override fun setFixedSize(width: Int, height: Int) = emitSurfaceChanged(PixelFormat.RGBA_8888, width, height)

        override fun getSurface(): Surface = surface
    }
}

/** CameraX's image library: its native YUV_420_888 to RGBA conversion, in plain code. */
@Implements(className = "androidx.camera.core.ImageProcessingUtil", isInAndroidSdk = false)
class StandInImageConversion {
    companion object {
        @JvmStatic
        @Implementation
        fun __staticInitializer__() {
        }

        /** Writes the YUV planes as RGBA, turned [rotation] degrees clockwise, to the ImageReader of [surface]. */
        @JvmStatic
        @Implementation
        fun nativeConvertAndroid420ToABGR(
            y: ByteBuffer, yStride: Int, u: ByteBuffer, uStride: Int, v: ByteBuffer, vStride: Int,
            yPixelStride: Int, uvPixelStride: Int, surface: Surface, converted: ByteBuffer?, width: Int, height: Int,
            yOffset: Int, uOffset: Int, vOffset: Int, rotation: Int,
        ): Int {
            val reader = StandInImageReader.of(surface) ?: return -1
            val argb = IntArray(width * height) { i ->
                val x = i % width
                val row = i / width
                Pictures.rgb(
                    y.get(row * yStride + x * yPixelStride).toInt() and 0xFF,
                    u.get(row / 2 * uStride + x / 2 * uvPixelStride).toInt() and 0xFF,
                    v.get(row / 2 * vStride + x / 2 * uvPixelStride).toInt() and 0xFF,
                )
            }
            val turned = Pictures.turn(argb, width, height, rotation)
            val w = if (rotation % 180 == 0) width else height
            val h = argb.size / w
            val rgba = ByteBuffer.allocateDirect(w * h * 4)
            for (c in turned) rgba.put((c shr 16).toByte()).put((c shr 8).toByte()).put(c.toByte()).put((c ushr 24).toByte())
            rgba.flip()
            reader.write(Frame(PixelFormat.RGBA_8888, w, h, listOf(Triple(w * 4, 4, rgba)), System.nanoTime()))
            return 0
        }
    }
}

/** The sensor's images of a picture: YUV frames and JPEG stills, kept for the last picture and size. */
internal object Pictures {
    private val cache = Collections.synchronizedMap(object : LinkedHashMap<List<Any>, Frame>() {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<List<Any>, Frame>) = size > 8
    })

    /** [picture] as the sensor sees it ([orientation] degrees from upright), filling [width]x[height]. */
    private fun sensorPixels(picture: Bitmap, width: Int, height: Int, orientation: Int): IntArray {
        val pixels = IntArray(picture.width * picture.height)
        picture.getPixels(pixels, 0, picture.width, 0, 0, picture.width, picture.height)
        val turned = turn(pixels, picture.width, picture.height, 360 - orientation)
        val tw = if (orientation % 180 == 0) picture.width else picture.height
        val th = turned.size / tw
        // Scaled to cover the sensor, centred.
        val scale = maxOf(width.toFloat() / tw, height.toFloat() / th)
        val left = (tw * scale - width) / 2
        val top = (th * scale - height) / 2
        return IntArray(width * height) { i ->
            val sx = ((i % width + left) / scale).toInt().coerceIn(0, tw - 1)
            val sy = ((i / width + top) / scale).toInt().coerceIn(0, th - 1)
            turned[sy * tw + sx]
        }
    }

    fun yuv(picture: Bitmap, width: Int, height: Int, orientation: Int, timestamp: Long): Frame {
        val frame = cache.getOrPut(listOf(picture, width, height, orientation, ImageFormat.YUV_420_888)) {
            val argb = sensorPixels(picture, width, height, orientation)
            val y = ByteBuffer.allocateDirect(width * height)
            val u = ByteBuffer.allocateDirect(width * height / 4)
            val v = ByteBuffer.allocateDirect(width * height / 4)
            for (row in 0 until height) for (x in 0 until width) {
                val c = argb[row * width + x]
                val r = c shr 16 and 0xFF
                val g = c shr 8 and 0xFF
                val b = c and 0xFF
                y.put((0.299 * r + 0.587 * g + 0.114 * b).toInt().coerceIn(0, 255).toByte())
                if (row % 2 == 0 && x % 2 == 0) {
                    u.put((128 - 0.168736 * r - 0.331264 * g + 0.5 * b).toInt().coerceIn(0, 255).toByte())
                    v.put((128 + 0.5 * r - 0.418688 * g - 0.081312 * b).toInt().coerceIn(0, 255).toByte())
                }
            }
            Frame(ImageFormat.YUV_420_888, width, height, listOf(Triple(width, 1, y.flip()), Triple(width / 2, 1, u.flip()), Triple(width / 2, 1, v.flip())), 0)
        }
        return Frame(frame.format, width, height, frame.planes, timestamp)
    }

    fun jpeg(picture: Bitmap, width: Int, height: Int, orientation: Int, jpegOrientation: Int, timestamp: Long): Frame {
        val frame = cache.getOrPut(listOf(picture, width, height, orientation, jpegOrientation, ImageFormat.JPEG)) {
            val turned = turn(sensorPixels(picture, width, height, orientation), width, height, jpegOrientation)
            val w = if (jpegOrientation % 180 == 0) width else height
            val bitmap = Bitmap.createBitmap(w, turned.size / w, Bitmap.Config.ARGB_8888)
            bitmap.setPixels(turned, 0, w, 0, 0, w, turned.size / w)
            val bytes = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()
            Frame(ImageFormat.JPEG, width, height, listOf(Triple(0, 0, ByteBuffer.allocateDirect(bytes.size).put(bytes).flip())), 0)
        }
        return Frame(frame.format, width, height, frame.planes, timestamp)
    }

    /** [pixels] (a [width]-wide picture) turned [degrees] (a multiple of 90) clockwise. */
    fun turn(pixels: IntArray, width: Int, height: Int, degrees: Int): IntArray = when ((degrees % 360 + 360) % 360) {
        90 -> IntArray(pixels.size) { i -> pixels[(height - 1 - i % height) * width + i / height] }
        180 -> IntArray(pixels.size) { i -> pixels[pixels.size - 1 - i] }
        270 -> IntArray(pixels.size) { i -> pixels[(i % height) * width + (width - 1 - i / height)] }
        else -> pixels
    }

    /** Full-range (JFIF) YUV to opaque ARGB. */
    fun rgb(y: Int, u: Int, v: Int): Int {
        val r = (y + 1.402 * (v - 128)).toInt().coerceIn(0, 255)
        val g = (y - 0.344136 * (u - 128) - 0.714136 * (v - 128)).toInt().coerceIn(0, 255)
        val b = (y + 1.772 * (u - 128)).toInt().coerceIn(0, 255)
        return (0xFF shl 24) or (r shl 16) or (g shl 8) or b
    }
}
