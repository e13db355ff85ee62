/*
 * Shows a deposit address as a QR code drawn cell by cell on a Canvas. The address is encoded off
 * the main thread, and the outcome is held in Compose state. That state decides whether a
 * preparing message, a fallback message or the drawn code appears.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.brilelia.nativeapp.feature.funding.depositQr
import com.brilelia.nativeapp.ui.design.muted
import com.google.zxing.common.BitMatrix
import kotlin.math.floor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Native QR rendering. Encoding runs on a background dispatcher after composition.
 */
@Composable
fun DepositQrCode(address: String) {
    // The state is null until the first encoding ends, then a success or failure Result. Keying on
    // address restarts the producer, and the old value stays until it is replaced.
    val bitMatrix by produceState<Result<BitMatrix>?>(initialValue = null, address) {
        // runCatching turns any exception from depositQr into a failure Result instead of crashing
        // composition.
        value = withContext(Dispatchers.Default) { runCatching { depositQr(address) } }
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val matrix = bitMatrix?.getOrNull()
        // A null matrix means either still loading (bitMatrix null) or failed encoding, and the
        // text below tells the two apart.
        if (matrix == null) {
            Text(
                text = if (bitMatrix == null) {
                    "Preparing QR code…"
                } else {
                    "QR unavailable. Copy the address below."
                },
                color = muted,
            )
        } else {
            Canvas(
                modifier = Modifier
                    .sizeIn(maxWidth = 240.dp, maxHeight = 240.dp)
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .testTag("deposit-address-qr")
                    .semantics {
                        contentDescription =
                            "Deposit address QR code. Address only; copy any required memo separately."
                    },
            ) {
                drawRect(Color.White)
                // Cells take whole pixels, e.g. a 240 px canvas with a 29-wide matrix gives
                // floor(8.27) = 8 px, never less than 1 px.
                val cell = floor(size.minDimension / matrix.width).coerceAtLeast(1f)
                // This centres the code: (240 - 8 * 29) / 2 = 4 px on each side, and top works the
                // same way.
                val left = (size.width - cell * matrix.width) / 2f
                val top = (size.height - cell * matrix.height) / 2f
                for (y in 0 until matrix.height) {
                    for (x in 0 until matrix.width) {
                        // Set bits are drawn black, and unset ones stay white from the background.
                        if (matrix[x, y]) {
                            drawRect(
                                color = Color.Black,
                                topLeft = Offset(left + x * cell, top + y * cell),
                                size = Size(cell, cell),
                            )
                        }
                    }
                }
            }
        }
        // Shown in every state, including loading and failure.
        Text(text = "QR contains the address only.", color = muted)
    }
}
