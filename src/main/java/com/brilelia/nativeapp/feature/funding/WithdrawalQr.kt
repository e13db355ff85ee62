package com.brilelia.nativeapp.feature.funding

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Decodes the withdrawal destination from a QR photo or image. A payment URI such as
 * `ethereum:0xabc…?value=1` gives the part between the scheme and the query; the memo and amount
 * it may carry are not taken, the user enters them separately.
 */
suspend fun readWithdrawalQr(context: Context, uri: Uri, network: String): String = withContext(Dispatchers.IO) {
    val image = context.contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream)
        ?: throw IllegalArgumentException("The image could not be read.")
    // Camera photos are scaled down to at most 1600 pixels a side before decoding.
    val scale = minOf(1f, 1600f / maxOf(image.width, image.height))
    val bitmap = if (scale < 1f) Bitmap.createScaledBitmap(image, (image.width * scale).toInt(), (image.height * scale).toInt(), true) else image
    val pixels = IntArray(bitmap.width * bitmap.height)
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    val text = try {
        QRCodeReader().decode(
            BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels))),
            mapOf(DecodeHintType.TRY_HARDER to true),
        ).text
    } catch (_: ReaderException) {
        throw IllegalArgumentException("No QR code found in this image.")
    }
    val address = text.substringAfter(':').substringBefore('?').trim()
    require(address.isNotEmpty() && address.none { it.isWhitespace() || it.isISOControl() }) { "This QR holds no $network address." }
    address
}
