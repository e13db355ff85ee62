package com.brilelia.nativeapp

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.brilelia.stubs.exchange.ExchangeServer
import com.brilelia.stubs.verification.VerificationBackend
import java.io.File
import java.math.BigDecimal
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (see the README): brings up the exchange and verification replacements (with one P2P
 * seller's advertisement, so that P2P has an offer), launches the app's launcher activity under
 * Robolectric, prints the text on screen and writes target/start.png. Its name keeps it out of the
 * test run; it runs when named with -Dtest=Start.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h820dp")
class Start {
    @get:Rule val compose = createEmptyComposeRule()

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
