/*
 * Two Compose screens for the selfie step of an ID lookup: an intro with continue and back
 * buttons, then the capture screen. The capture screen keeps three pieces of local state: camera
 * permission, a failure flag and the taken bitmap. Camera readiness comes from the CameraManager
 * flow. Its footer and body each branch on these values to show the camera preview, the taken
 * photo, or an error with a retry. A kept photo is encoded to a String by SelfieEncoder and handed
 * to onCaptured, and isSubmitting locks the buttons while the caller works. The camera permission
 * is requested on first composition, and the camera is released when the screen leaves
 * composition.
 */
package me.didit.sdk.features.idmethods.ui

import android.Manifest
import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner
import me.didit.sdk.R
import me.didit.sdk.features.document.camera.CameraManager
import me.didit.sdk.features.idmethods.SelfieEncoder
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.SecondaryButton
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/** Before the ID-lookup selfie: what it is for, and how to take a good one. */
@Composable
fun IdLookupSelfieIntroScreen(
    currentFeatureIndex: Int,
    totalFeatures: Int,
    onClose: (() -> Unit)?,
    onContinue: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    IdMethodScreenScaffold(
        currentFeatureIndex = currentFeatureIndex,
        totalFeatures = totalFeatures,
        title = stringResource(R.string.id_methods_selfie_title),
        description = stringResource(R.string.id_methods_selfie_description),
        onClose = onClose,
        modifier = modifier,
        footer = {
            PrimaryButton(text = stringResource(R.string.face_intro_continue), onClick = onContinue, modifier = Modifier.fillMaxWidth())
            SecondaryButton(text = stringResource(R.string.id_methods_selfie_back), onClick = onBack, modifier = Modifier.fillMaxWidth())
        },
        body = ComposableSingletonsIdLookupSelfieScreensKt.faceRecommendationsBody,
    )
}

/**
 * The ID-lookup selfie: a front-camera preview, then the taken picture to use or retake. The
 * picture goes to [onCaptured] encoded by [SelfieEncoder].
 */
@Composable
fun IdLookupSelfieScreen(
    isSubmitting: Boolean,
    currentFeatureIndex: Int,
    totalFeatures: Int,
    onClose: (() -> Unit)?,
    onCaptured: (String) -> Unit,
    onBack: () -> Unit,
    onAlternativeMethod: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Remembered without keys, so one front-camera manager lives for as long as this screen stays
    // in composition.
    val cameraManager = remember { CameraManager(context, CameraSelector.DEFAULT_FRONT_CAMERA) }
    // Seeded from the current authorization so a user who already granted access goes straight to
    // the preview; afterwards only the launcher result changes it.
    var hasPermission by remember { mutableStateOf(CameraManager.isAuthorized(context)) }
    var failed by remember { mutableStateOf(false) }
    var photo by remember { mutableStateOf<Bitmap?>(null) }
    val isReady by cameraManager.isInitialized.collectAsState()
    // A denial sets failed, which switches the title, the description and the footer to the error
    // state with a try-again button.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        hasPermission = granted
        failed = !granted
    }
    // Keyed on Unit, so this runs once on entry and only asks when permission is missing.
    LaunchedEffect(Unit) { if (!hasPermission) permissionLauncher.launch(Manifest.permission.CAMERA) }
    // Releases the camera when the screen leaves composition; cameraManager is remembered, so the
    // effect is not restarted by recomposition.
    DisposableEffect(cameraManager) { onDispose { cameraManager.cleanup() } }

    IdMethodScreenScaffold(
        currentFeatureIndex = currentFeatureIndex,
        totalFeatures = totalFeatures,
        title = stringResource(if (failed) R.string.id_methods_selfie_error_title else R.string.id_methods_selfie_title),
        description = if (failed) stringResource(R.string.id_methods_selfie_error_description) else null,
        onClose = onClose,
        modifier = modifier,
        footer = {
            val taken = photo
            when {
                // Failure is checked before a taken photo. Try again clears failed first, so the
                // preview branch can come back once the launcher reports the permission granted.
                failed -> PrimaryButton(
                    text = stringResource(R.string.id_methods_selfie_try_again),
                    onClick = { failed = false; permissionLauncher.launch(Manifest.permission.CAMERA) },
                    modifier = Modifier.fillMaxWidth(),
                )
                // A taken photo offers use or retake. Both are disabled while submitting, so the
                // selfie cannot be sent twice.
                taken != null -> {
                    PrimaryButton(
                        text = stringResource(R.string.id_methods_selfie_use),
                        onClick = { onCaptured(SelfieEncoder.encode(taken)) },
                        loading = isSubmitting,
                        enabled = !isSubmitting,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Clearing photo brings the body back to the preview branch, whose AndroidView
                    // is created again and so starts a new camera session.
                    SecondaryButton(
                        text = stringResource(R.string.id_methods_selfie_retake),
                        onClick = { photo = null },
                        enabled = !isSubmitting,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                else -> PrimaryButton(
                    text = stringResource(if (isReady) R.string.id_methods_selfie_capture else R.string.id_methods_selfie_starting),
                    onClick = { cameraManager.capturePhoto { bitmap, _ -> if (bitmap != null) photo = bitmap else failed = true } },
                    enabled = isReady,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            SecondaryButton(
                text = stringResource(if (onAlternativeMethod != null) R.string.id_methods_use_another_method else R.string.id_methods_selfie_back),
                onClick = onAlternativeMethod ?: onBack,
                enabled = !isSubmitting,
                modifier = Modifier.fillMaxWidth(),
            )
        },
    ) {
        val shape = RoundedCornerShape(DiditDimensions.radiusLarge)
        // All three body states share this 3:4 box clipped to rounded corners, so switching
        // between them keeps the layout the same size.
        Box(modifier = Modifier.fillMaxWidth().aspectRatio(3f / 4f).clip(shape)) {
            val taken = photo
            when {
                // A taken photo wins over the preview. ContentScale.Crop fills the 3:4 box,
                // trimming whatever falls outside it.
                taken != null -> Image(
                    bitmap = taken.asImageBitmap(),
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
                // The factory runs when the view is created and starts the session bound to the
                // lifecycle owner. A session error sets failed, which removes this preview and
                // shows the text below.
                hasPermission && !failed -> AndroidView(
                    factory = { viewContext ->
                        PreviewView(viewContext).also { preview ->
                            cameraManager.setupAndStartSession(lifecycleOwner, preview) { failed = true }
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                )
                else -> Text(
                    text = stringResource(R.string.id_methods_selfie_error_description),
                    style = DiditTypography.body,
                    color = ThemeManager.secondary,
                )
            }
        }
    }
}
