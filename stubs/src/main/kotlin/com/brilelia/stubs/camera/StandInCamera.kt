// A stand-in for the phone's cameras, a device the Robolectric host does not have. It puts one back
// camera ("0") and one front camera ("1") into the camera service (Robolectric's ShadowCameraManager),
// and the shadows of CameraShadows.kt play their hardware: every frame of a repeating request and
// every still capture is the picture the camera holds ([back], [front]), written into the capture's
// ImageReader as the sensor would (YUV_420_888 frames, JPEG stills). CameraX (through camera-camera2)
// and the SDK's own camera2 code run unchanged above it. The tests and the start install it:
// [install], with CameraShadows.kt's shadows in their Robolectric @Config (in native graphics mode,
// where the SDK's bitmaps hold the frames' pixels).
package com.brilelia.stubs.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.params.StreamConfiguration
import android.hardware.camera2.params.StreamConfigurationDuration
import android.hardware.camera2.params.StreamConfigurationMap
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

object StandInCamera {
    /** What the back camera sees, upright as the user holds the phone (e.g. a document). */
    @Volatile var back: Bitmap? = null

    /** What the front camera sees, upright as the user holds the phone (e.g. a face). */
    @Volatile var front: Bitmap? = null

    const val BACK_ID = "0"
    const val FRONT_ID = "1"

    /** The sensor's output sizes (landscape, 4:3), as a phone camera lists them. */
    internal val SIZES = listOf(1280 to 960, 640 to 480, 320 to 240)

    /** Adds the two cameras to the camera service, holding [back] and [front]. */
    fun install(context: Context, back: Bitmap, front: Bitmap) {
        this.back = back
        this.front = front
        val service = shadowOf(context.getSystemService(Context.CAMERA_SERVICE) as CameraManager)
        service.addCamera(BACK_ID, characteristics(CameraMetadata.LENS_FACING_BACK, 90))
        service.addCamera(FRONT_ID, characteristics(CameraMetadata.LENS_FACING_FRONT, 270))
    }

    internal fun picture(cameraId: String?): Bitmap? = if (cameraId == FRONT_ID) front else back

    internal fun sensorOrientation(cameraId: String?) = if (cameraId == FRONT_ID) 270 else 90

    private fun characteristics(facing: Int, orientation: Int): CameraCharacteristics {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        val set = shadowOf(characteristics)
        set.set(CameraCharacteristics.LENS_FACING, facing)
        set.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation)
        set.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
        set.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
        set.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, SIZES[0].first, SIZES[0].second))
        set.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, intArrayOf(CameraMetadata.CONTROL_AE_MODE_ON))
        set.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, false)
        // Stream formats as the HAL names them: implementation-defined (previews), YUV_420_888, BLOB (JPEG).
        val formats = intArrayOf(0x22, 0x23, 0x21)
        val configurations = formats.flatMap { f -> SIZES.map { (w, h) -> StreamConfiguration(f, w, h, false) } }
        val durations = formats.flatMap { f -> SIZES.map { (w, h) -> StreamConfigurationDuration(f, w, h, 33_333_333L) } }
        set.set(
            CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
            StreamConfigurationMap(
                configurations.toTypedArray(), durations.toTypedArray(), emptyArray(),
                null, null, null, null, null, null, null, null, null, null, null, null, null, null, true,
            ),
        )
        return characteristics
    }

    /** One frame every 66 ms (15 fps). */
    internal const val FRAME_NS = 66_666_666L
}
