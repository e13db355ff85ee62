/*
 * Shows the intro screen for the face step: a step header, a muted looping demo video, a title,
 * three recommendations and one action button. Tapping the button sets a local loading flag. In
 * active-liveness mode it then starts liveness on the coordinator, asking for the camera
 * permission first if it is not held; otherwise it calls onContinue after a 300 ms delay. State
 * flowing back from the coordinator drives the rest: errorToastMessage shows a red toast and is
 * then cleared, and isActiveLivenessInProgress and isWebViewReady clear the loading flag.
 */
package me.didit.sdk.features.face.ui

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.VideoView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import me.didit.sdk.R
import me.didit.sdk.features.face.FaceCoordinator
import me.didit.sdk.ui.components.ButtonSeparator
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Owns all local UI state for the screen. currentFeatureIndex is zero-based and is shown one
 * higher, so index 0 with totalFeatures 3 reads as step 1 of 3.
 */
@Composable
fun FaceIntroScreen(
    coordinator: FaceCoordinator,
    currentFeatureIndex: Int,
    totalFeatures: Int,
    onClose: (() -> Unit)? = null,
    onContinue: () -> Unit
) {
    val context = LocalContext.current
    val errorToastMessage by coordinator.errorToastMessage.collectAsState()
    val scope = rememberCoroutineScope()
    
    // Loading state - triggers when button is pressed
    var isLoading by remember { mutableStateOf(false) }
    
    // Permission handling
    var hasCameraPermission by remember {
        // Read once on first composition; afterwards it changes only through the launcher result,
        // so a grant made elsewhere while this screen stays composed is not picked up.
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    // Set only when the launcher reports a denial and cleared when liveness starts; in active mode
    // it switches the button label to try again.
    var permissionDenied by remember { mutableStateOf(false) }
    // Resolved during composition because the launcher callback runs outside composition and
    // cannot call stringResource.
    val permissionDeniedMsg = stringResource(R.string.face_camera_permission_denied)

    val requestPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        hasCameraPermission = isGranted
        // The launcher is launched only from the active-liveness branch of the button, so a grant
        // normally goes straight into startActiveLiveness without a second tap.
        if (isGranted && coordinator.isActiveLiveness()) {
            permissionDenied = false
            coordinator.startActiveLiveness()
        } else if (!isGranted) {
            // Clearing loading re-enables the button for a retry, and the coordinator receives the
            // localized denial text as its error.
            isLoading = false
            permissionDenied = true
            coordinator.setPermissionDeniedError(permissionDeniedMsg)
        }
    }

    // Error toast state
    var showErrorToast by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf("") }

    // Handle error toast
    LaunchedEffect(errorToastMessage) {
        // Known keys map to localized strings and anything else is shown unchanged, so the
        // coordinator may send either a key or a finished message; for example
        // "face_liveness_timeout" shows the face_liveness_timeout string.
        errorToastMessage?.let { msg ->
            errorMessage = when (msg) {
                "face_upload_error" -> context.getString(R.string.face_upload_error)
                "face_liveness_timeout" -> context.getString(R.string.face_liveness_timeout)
                "face_verification_cancelled" -> context.getString(R.string.face_verification_cancelled)
                else -> msg
            }
            // Reset loading state when an error occurs
            isLoading = false
            // Small delay before showing toast
            delay(100)
            showErrorToast = true
            // The toast stays up for 2.8 s after the 100 ms lead-in; if a new message arrives in
            // that time, this effect restarts and the new text replaces the old one.
            delay(2800)
            showErrorToast = false
            // Cleared once the toast is gone, since clearing changes this effect's key and would
            // cancel it; it lets the same key show a toast again later.
            coordinator.clearErrorToast()
        }
    }

    // The content column's weight(1f) takes the height left by the header, toast and footer, so
    // long content scrolls while the footer stays at the bottom.
    ScreenContainer {
        FeatureStepsHeader(
            currentStep = currentFeatureIndex + 1,
            totalSteps = totalFeatures,
            onClose = onClose
        )

        // Error toast
        AnimatedVisibility(
            visible = showErrorToast,
            enter = slideInVertically { -it } + fadeIn(),
            exit = slideOutVertically { -it } + fadeOut()
        ) {
            // Slides down from above by its own height while fading in; while hidden it takes no
            // space, so the content below shifts when it appears.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = DiditDimensions.spacingLG)
                    .padding(top = DiditDimensions.spacingSM)
                    .background(
                        color = Color.Red.copy(alpha = 0.9f),
                        shape = RoundedCornerShape(DiditDimensions.radiusMedium)
                    )
                    .padding(DiditDimensions.spacingMD),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM)
            ) {
                // Decorative, so screen readers read only the message text.
                Icon(
                    imageVector = Icons.Filled.Warning,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = Color.White
                )
                Text(
                    text = errorMessage,
                    style = DiditTypography.body,
                    color = Color.White
                )
            }
        }

        // Content
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(DiditDimensions.spacingLG),
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXL),
            horizontalAlignment = Alignment.Start
        ) {
            // Title Section
            TitleSection()
            
            // Video Section
            VideoPreviewSection()
            
            // Recommendations
            FaceRecommendations()
        }

        // Footer with button
        Column(
            modifier = Modifier.padding(DiditDimensions.spacingLG),
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
            horizontalAlignment = Alignment.Start
        ) {
            ButtonSeparator()
            
            // The retry label appears only after a denial in active mode; in the other mode the
            // label always stays continue.
            val showRetry = permissionDenied && coordinator.isActiveLiveness()
            PrimaryButton(
                text = stringResource(
                    if (showRetry) R.string.common_try_again else R.string.face_intro_continue
                ),
                onClick = {
                    if (!isLoading) {
                        // Setting this first disables the button, so repeated taps before the next
                        // recomposition start nothing twice.
                        isLoading = true
                        if (coordinator.isActiveLiveness()) {
                            if (hasCameraPermission) {
                                permissionDenied = false
                                coordinator.startActiveLiveness()
                            } else {
                                // Loading stays on until the permission result arrives, and the
                                // launcher callback then either starts liveness or clears it.
                                requestPermissionLauncher.launch(Manifest.permission.CAMERA)
                            }
                        } else {
                            // Loading is not reset on this path, so the button stays disabled
                            // afterwards unless an error or one of the flows below clears it.
                            scope.launch {
                                delay(300)
                                onContinue()
                            }
                        }
                    }
                },
                enabled = !isLoading,
                loading = isLoading
            )
            
            PoweredByView()
        }
    }

    // Reset loading state when liveness is not in progress
    val livenessInProgress by coordinator.isActiveLivenessInProgress.collectAsState()
    // Reads the flow's current value rather than the key; it clears loading whenever the flag
    // turns false, including on first composition when it already is false.
    LaunchedEffect(livenessInProgress) {
        if (!coordinator.isActiveLivenessInProgress.value) {
            isLoading = false
        }
    }

    // Reset loading state when WebView is ready
    val isWebViewReady by coordinator.isWebViewReady.collectAsState()
    // Runs only when the value changes, so a ready flag that stays true does not clear loading
    // again after a later tap; only the liveness flag or an error does then.
    LaunchedEffect(isWebViewReady) {
        if (coordinator.isWebViewReady.value) {
            isLoading = false
        }
    }
}

/**
 * Title and description stacked with small spacing, each filling the width.
 */
@Composable
private fun TitleSection() {
    Column(
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = stringResource(R.string.face_intro_title),
            style = DiditTypography.title,
            color = ThemeManager.primary,
            modifier = Modifier.fillMaxWidth()
        )
        Text(
            text = stringResource(R.string.face_intro_description),
            style = DiditTypography.body,
            color = ThemeManager.secondary,
            modifier = Modifier.fillMaxWidth()
        )
    }
}

@Composable
private fun VideoPreviewSection() {
    val context = LocalContext.current
    // Addresses the bundled raw video through the android.resource scheme, using the package name
    // and resource id; remembered so the URI is built once.
    val videoUri = remember {
        Uri.parse("android.resource://${context.packageName}/${R.raw.face_scan}")
    }

    AndroidView(
        factory = { ctx ->
            VideoView(ctx).apply {
                setVideoURI(videoUri)
                // Runs once the media is prepared: both channels are muted, looping is enabled and
                // playback starts.
                setOnPreparedListener { mp ->
                    mp.setVolume(0f, 0f)
                    mp.isLooping = true
                    mp.start()
                }
                // Returning true consumes every touch, so the preview cannot be interacted with.
                setOnTouchListener { _, _ -> true }
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(16f / 9f)
            .clip(RoundedCornerShape(DiditDimensions.radiusMedium))
    )

    DisposableEffect(Unit) {
        onDispose {
        }
    }
}

/**
 * Internal rather than private, so other screens in the module can reuse it; it shows three fixed
 * rows in this order.
 */
@Composable
internal fun FaceRecommendations() {
    Column(
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
        horizontalAlignment = Alignment.Start
    ) {
        RecommendationRow(
            iconRes = R.drawable.ic_sun_max,
            text = stringResource(R.string.face_intro_recommendation1)
        )
        RecommendationRow(
            iconRes = R.drawable.ic_eye,
            text = stringResource(R.string.face_intro_recommendation2)
        )
        RecommendationRow(
            iconRes = R.drawable.ic_nosign,
            text = stringResource(R.string.face_intro_recommendation3)
        )
    }
}

@Composable
private fun RecommendationRow(
    iconRes: Int,
    text: String
) {
    // One 24 dp icon box followed by its caption, both tinted with the theme's surface1 color.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXS)
    ) {
        // Icon container 24x24
        Box(
            modifier = Modifier.size(24.dp),
            contentAlignment = Alignment.Center
        ) {
            // Fills its 24 dp box; it is decorative, so it has no content description.
            Icon(
                painter = painterResource(id = iconRes),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = ThemeManager.surface1
            )
        }
        
        // Text
        Text(
            text = text,
            style = DiditTypography.smallCaption.copy(
                letterSpacing = (-0.48).sp,
                lineHeight = 19.5.sp
            ),
            color = ThemeManager.surface1
        )
    }
}
