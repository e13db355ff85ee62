package me.didit.sdk.features

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlinx.coroutines.runBlocking
import me.didit.sdk.DiditSdk
import me.didit.sdk.DiditSdkState
import me.didit.sdk.TestBackend.awaitMain
import me.didit.sdk.TestBackend.backend
import me.didit.sdk.features.document.upload.DocumentUploadManager
import me.didit.sdk.features.document.upload.UploadStatusState
import me.didit.sdk.features.face.FaceUploadManager
import me.didit.sdk.features.face.detection.FaceDetectionManager
import me.didit.sdk.features.face.models.FaceUploadState
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.session.ImageCaptureMethod
import me.didit.sdk.models.session.SessionCurrentStep
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/**
 * A selfie through the SDK's face detection (the MediaPipe stand-in, its model fetched from the
 * stub's web host) and its face upload, matched by the stub against the document's front. CameraX
 * delivers no frames in the host, so the frames are handed to the detection as the camera's
 * analyser would.
 */
@RunWith(AndroidJUnit4::class)
class FaceMatchTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun setUp() {
        backend
        DiditSdk.initialize(context)
    }

    @After
    fun tearDown() = DiditSdk.cancelVerification()

    /** A white [width]x[height] picture with a square of [colour] centred a little above the middle. */
    private fun picture(width: Int, height: Int, colour: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        val side = width * 5 / 12
        bitmap.setPixels(IntArray(side * side) { colour }, 0, side, (width - side) / 2, height * 2 / 5 - side / 2, side, side)
        return bitmap
    }

    private fun png(bitmap: Bitmap) = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

    private fun sessionWithDocument(portrait: Int) = run {
        val flow = backend.sessions.defineWorkflow("wf-" + UUID.randomUUID(), listOf("OCR", "LIVENESS", "FACE_MATCH"))
        val session = backend.sessions.create(flow.id, "user-" + UUID.randomUUID())
        DiditSdk.startVerification(session.token) { }
        awaitMain { DiditSdk.state.value == DiditSdkState.Ready }
        val documents = DocumentUploadManager(context)
        for (isBack in listOf(false, true)) runBlocking {
            documents.uploadDocument(png(picture(640, 400, portrait)), "image/png", DocumentType.ID_CARD, "ESP", ImageCaptureMethod.UPLOAD, isBack)
        }
        assertTrue(documents.uploadStatus.value is UploadStatusState.Success)
        session
    }

    /** Frames the detection until it captures on its own; the selfie is then uploaded. */
    private fun captureAndUpload(selfie: Bitmap): FaceUploadState {
        val detection = FaceDetectionManager()
        runBlocking { detection.initialize(context) }
        var captured = false
        detection.onAutoCapture = { captured = true }
        val end = System.currentTimeMillis() + 5_000
        while (!captured && System.currentTimeMillis() < end) {
            detection.processFrame(selfie, System.currentTimeMillis(), selfie.width.toFloat(), selfie.height.toFloat())
            Thread.sleep(40)
        }
        assertTrue("the detection captured the face", captured)
        val upload = FaceUploadManager(context)
        runBlocking { upload.uploadFace(selfie, isAuto = true) }
        return upload.state.value
    }

    @Test
    fun selfieOfTheDocumentsFacePassesTheFaceMatch() {
        val blue = Color.rgb(20, 60, 160)
        val session = sessionWithDocument(blue)

        val result = captureAndUpload(picture(480, 640, blue))

        assertEquals(SessionCurrentStep.FACE_MATCH, (result as FaceUploadState.Success).nextStep)
        assertEquals("FINISHED", session.currentStep)
        assertEquals("Approved", backend.sessions.status(session))
    }

    @Test
    fun selfieOfAnotherFaceIsDeclined() {
        val session = sessionWithDocument(Color.rgb(20, 60, 160))

        captureAndUpload(picture(480, 640, Color.rgb(180, 40, 40)))

        assertEquals("Declined", backend.sessions.status(session))
    }
}
