/*
 * Scans the SDK's Kotlin sources for string, drawable, raw and array references, and adds the
 * DiditSdkTheme style. Each one is checked against both the SDK's R class and the app's generated
 * R: the ids must be equal, the entry name must match, and the resource must hold a value. A final
 * floor on the count catches a scan that quietly finds too little.
 */
package me.didit.sdk

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The app's resource table serves every SDK resource the SDK code reads, at the id R.java names. */
@RunWith(AndroidJUnit4::class)
class SdkResourcesTest {
    @Test
    fun everyResourceTheSdkReadsResolvesAtItsRJavaId() {
        val res = ApplicationProvider.getApplicationContext<Context>().resources
        // Two candidate paths cover the different working directories the test can run from; first
        // throws when neither exists.
        val sdk = listOf("src/main/java/me/didit/sdk", "../src/main/java/me/didit/sdk").map(::File).first { it.isDirectory }
        val used = sdk.walk().filter { it.extension == "kt" }
            .flatMap { Regex("""\bR\.(string|drawable|raw|array)\.(\w+)""").findAll(it.readText()) }
            .map { it.groupValues[1] to it.groupValues[2] }.toSet() + ("style" to "DiditSdkTheme")
        // Nested classes keyed by simple name, such as "string" or "drawable".
        val sdkR = R::class.java.declaredClasses.associateBy { it.simpleName }
        for ((type, name) in used) {
            // getValue throws if the SDK's R lacks that type; getInt(null) reads the static field.
            val id = sdkR.getValue(type).getField(name).getInt(null)
            // aapt's R for the app agrees with the hand-kept R.java.
            assertEquals("$type/$name", id, Class.forName("com.brilelia.nativeapp.R\$$type").getField(name).getInt(null))
            assertEquals("$type/$name", name, res.getResourceEntryName(id))
            when (type) {
                "string" -> assertTrue(name, res.getString(id).isNotBlank())
                "drawable" -> assertNotNull(name, res.getDrawable(id, null))
                "raw" -> res.openRawResource(id).use { assertTrue(name, it.available() > 0) }
                "array" -> assertTrue(name, res.getStringArray(id).isNotEmpty())
            }
        }
        // A scan reaching a wrong or near-empty directory would pass the loop trivially; the floor
        // fails it.
        assertTrue(used.size > 1300)
    }
}
