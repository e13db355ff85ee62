/*
 * Encodes a deposit address as a ZXing QR code bit matrix, after rejecting input it won't encode.
 */
package com.brilelia.nativeapp.feature.funding

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

internal fun depositQr(address: String): BitMatrix {
    // Blank, over-1024-character or control-character addresses throw IllegalArgumentException.
    require(address.isNotBlank() && address.length <= 1024 && address.none(Char::isISOControl)) {
        "Deposit address cannot be encoded"
    }
    // Zero width and height yield the smallest matrix ZXing produces, with a four-module quiet
    // zone.
    return QRCodeWriter().encode(
        address,
        BarcodeFormat.QR_CODE,
        0,
        0,
        mapOf(
            EncodeHintType.MARGIN to 4,
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M
        )
    )
}
