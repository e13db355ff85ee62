package com.brilelia.nativeapp

import android.Manifest
import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brilelia.stubs.camera.StandInCamera
import com.brilelia.stubs.camera.StandInCaptureSession
import com.brilelia.stubs.camera.StandInImageConversion
import com.brilelia.stubs.camera.StandInImageReader
import com.brilelia.stubs.camera.StandInSurfaceImage
import com.brilelia.stubs.camera.StandInSurfaceView
import com.brilelia.stubs.exchange.ExchangeServer
import com.brilelia.stubs.verification.VerificationBackend
import java.io.File
import java.math.BigDecimal
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (see the README): brings up the exchange and verification replacements (with one P2P
 * seller's advertisement, so that P2P has an offer) and the stand-in cameras, launches the app's
 * launcher activity under Robolectric, prints the text on screen and writes target/start.png. Its name keeps it out of the
 * test run; it runs when named with -Dtest=Start.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(
    qualifiers = "w400dp-h820dp",
    shadows = [StandInCaptureSession::class, StandInImageReader::class, StandInSurfaceImage::class, StandInSurfaceView::class, StandInImageConversion::class],
)
class Start {
    @get:Rule val compose = createEmptyComposeRule()

    /** A white 480x640 scene with a [colour] rectangle of [width] x [height] px in its middle. */
    private fun scene(colour: Int, width: Int, height: Int) = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888).apply {
        eraseColor(Color.WHITE)
        setPixels(IntArray(width * height) { colour }, 0, width, (480 - width) / 2, (640 - height) / 2, width, height)
    }

    @Test
    fun start() {
        ExchangeServer().use { server ->
            VerificationBackend.start().use { verification ->
                server.kyc.verification = verification
                System.setProperty("brilelia.hosts", server.start() + "," + verification.hosts)
                val seller = server.accounts.open("seller@example.com", "seller-secret", "P2P Seller")
                server.wallet.credit(seller.id, "USDT", BigDecimal("500"))
                server.p2p.advertise(seller, "sell", "USDT_INR", price = "90", min = "500", max = "5000", available = "100")
                val context = ApplicationProvider.getApplicationContext<android.content.Context>()
                // The device's cameras (the user has allowed the app to use them): an ID card at the back, a face at the front.
                shadowOf(context as Application).grantPermissions(Manifest.permission.CAMERA)
                StandInCamera.install(context, scene(Color.rgb(20, 60, 160), 260, 164), scene(Color.rgb(200, 150, 120), 200, 200))
                val launch = requireNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName))
                ActivityScenario.launch<Activity>(launch).use { scenario ->
                    compose.waitForIdle()
                    val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
                        .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
                    println("On screen:\n" + texts.joinToString("\n") { "  $it" })
                    val png = File("target/start.png")
                    scenario.onActivity { activity ->
                        val view = activity.window.decorView
                        val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                        view.draw(Canvas(screen))
                        png.outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    }
                    println("Screen written to ${png.absolutePath}")
                }
            }
        }
    }
}
