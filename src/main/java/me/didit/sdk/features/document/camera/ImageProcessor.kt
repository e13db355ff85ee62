package me.didit.sdk.features.document.camera

import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.ExifInterface
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.Locale
import me.didit.sdk.models.DocumentType

/**
 * Image checks and JPEG encoding for the uploads: document captures and picked files, face
 * captures, proof of address and Document AI.
 */
object ImageProcessor {
    /** The shorter side a picked image needs at least. */
    const val MIN_IMAGE_SIDE_PX = 300

    /** The largest file the upload endpoints take. */
    const val MAX_FILE_SIZE_BYTES = 10 * 1024 * 1024

    /** The longest side an uploaded image is scaled down to. */
    const val MAX_UPLOAD_SIDE_PX = 1920

    /** Target size of an uploaded image, in KB. */
    const val UPLOAD_TARGET_KB = 1024

    /** The longest side of an image shown on screen for review. */
    const val MAX_DISPLAY_SIDE_PX = 1080

    /**
     * [bitmap] turned as the orientation tag of [file] (the picked file's bytes) says: a camera app
     * may store a portrait photo as landscape pixels with that tag, which a re-encoded JPEG does not
     * keep. Unchanged when the file has no such tag or can't be read.
     */
    fun upright(bitmap: Bitmap, file: InputStream?): Bitmap {
        val degrees = when (runCatching { file?.use { ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) } }.getOrNull()) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> return bitmap
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(degrees) }, true)
    }

    fun compressToJpeg(bitmap: Bitmap, quality: Int): ByteArray =
        ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }.toByteArray()

    /**
     * Scales [bitmap] to at most [maxSide] on its longer side, then lowers the JPEG quality from 90
     * in steps of 10 until the result is at most [targetKB] KB (the quality-20 result is returned
     * even when larger). Null when the bitmap can't be encoded.
     */
    fun compress(bitmap: Bitmap, targetKB: Int, maxSide: Int = MAX_UPLOAD_SIDE_PX): ByteArray? = try {
        val scaled = scaleDown(bitmap, maxSide)
        var quality = 90
        var bytes = compressToJpeg(scaled, quality)
        while (bytes.size > targetKB * 1024 && quality > 20) {
            quality -= 10
            bytes = compressToJpeg(scaled, quality)
        }
        bytes.takeIf { it.isNotEmpty() }
    } catch (e: Exception) {
        null
    }

    /** A picked image or a sample, as the JPEG bytes an upload sends. */
    fun compressForFileUpload(bitmap: Bitmap): ByteArray? = compress(bitmap, UPLOAD_TARGET_KB)

    /**
     * A camera capture as the JPEG bytes an upload sends: a passport page or card cropped to its
     * shape is no different from a picked file here, so the same limits apply.
     */
    fun prepareForUpload(bitmap: Bitmap, documentType: DocumentType): ByteArray? =
        if (isImageDimensionsValid(bitmap)) compressForFileUpload(bitmap) else null

    fun isImageDimensionsValid(bitmap: Bitmap): Boolean =
        minOf(bitmap.width, bitmap.height) >= MIN_IMAGE_SIDE_PX

    fun isFileSizeValid(data: ByteArray): Boolean = data.size <= MAX_FILE_SIZE_BYTES

    /**
     * The size check for proof of address: whether [data] is within the limit, and the limit as
     * text for the message (e.g. "10 MB"). The limit is the same for raw files ([isRawFile]) and
     * for re-encoded images.
     */
    fun isPoaFileSizeValid(data: ByteArray, isRawFile: Boolean): Pair<Boolean, String> =
        isFileSizeValid(data) to formatSize(MAX_FILE_SIZE_BYTES)

    /** The width-to-height ratio of a document of [type]: 1.42 for a passport page, 1.586 for a card. */
    fun aspectRatio(type: DocumentType): Float = if (type == DocumentType.PASSPORT) 1.42f else 1.586f

    fun resizeForDisplay(bitmap: Bitmap): Bitmap = scaleDown(bitmap, MAX_DISPLAY_SIDE_PX)

    private fun scaleDown(bitmap: Bitmap, maxSide: Int): Bitmap {
        val longer = maxOf(bitmap.width, bitmap.height)
        if (longer <= maxSide) return bitmap
        val scale = maxSide.toFloat() / longer
        return Bitmap.createScaledBitmap(
            bitmap,
            (bitmap.width * scale).toInt().coerceAtLeast(1),
            (bitmap.height * scale).toInt().coerceAtLeast(1),
            true,
        )
    }

    private fun formatSize(bytes: Int): String = String.format(Locale.US, "%d MB", bytes / (1024 * 1024))
}
