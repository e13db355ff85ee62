/*
 * Draws a full-screen face-capture overlay: a lightly dimmed layer with an oval hole, a tinted
 * outline on that oval, and a bottom-aligned column with the instruction text, optional zoom pills
 * and a row holding a camera-switch slot and a capture button. The oval's size and center are
 * worked out from the available bounds, converted once to pixels, and shared by the hole and the
 * outline so both land on the same shape. The outline color is the only state kept here, animated
 * from the framing state and the success flag. Success hides the instruction text and the capture
 * button, and it passes isVisible false to the zoom control. User actions go straight to the
 * callbacks passed in.
 */
package me.didit.sdk.features.face.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import me.didit.sdk.features.document.camera.CameraZoomControl
import me.didit.sdk.features.document.camera.cameraZoomPillSpacing
import me.didit.sdk.features.document.camera.selectableActiveZoomIndex
import me.didit.sdk.features.face.models.FaceFramingState
import me.didit.sdk.ui.theme.DiditColors
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Stateless composable. Every field is passed in from outside, and each nullable callback or slot
 * simply turns its feature off when it is null.
 */
@Composable
fun FaceFrameOverlay(
    instruction: String,
    framingState: FaceFramingState = FaceFramingState.SEARCHING,
    isSuccess: Boolean = false,
    showCameraButton: Boolean = true,
    privacyModeEnabled: Boolean = false,
    zoomLevels: List<Double> = emptyList(),
    activeZoomLevel: Double? = null,
    isZoomEnabled: Boolean = true,
    onZoomLevelChange: ((Double) -> Unit)? = null,
    cameraSwitchContent: (@Composable () -> Unit)? = null,
    onCapture: (() -> Unit)? = null
) {
    // The when branches are checked in order, so success wins over ADJUST. For example, isSuccess
    // true with ADJUST gives the success color, not the warning color. Any other state fades to a
    // translucent theme background. Each change blends over 200ms.
    val borderColor by animateColorAsState(
        targetValue = when {
            isSuccess || framingState == FaceFramingState.CAPTURING || framingState == FaceFramingState.SUCCESS -> DiditColors.success
            framingState == FaceFramingState.ADJUST -> DiditColors.warning
            else -> ThemeManager.background.copy(alpha = 0.6f)
        },
        animationSpec = tween(durationMillis = 200),
        label = "alignment"
    )

    // Both conditions must hold: a change handler must exist and selectableActiveZoomIndex must
    // return a non-negative index. This check is also what makes the non-null assertion on
    // onZoomLevelChange below hold.
    val shouldShowZoomControl = onZoomLevelChange != null && selectableActiveZoomIndex(zoomLevels, activeZoomLevel) >= 0

    // A Stroke is drawn centered on the oval path, so half of this width falls inside the hole and
    // half falls on the dimmed area.
    val ovalBorderWidth = 10.dp

    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        val maxWidthDp = maxWidth
        val maxHeightDp = maxHeight

        val reqOvalWidth: Dp
        val reqOvalHeight: Dp

        // A square area (equal sides) takes the landscape branch. Portrait example at 360x800dp:
        // width 230.4dp and height 230.4/0.79 ≈ 291.6dp.
        if (maxHeightDp > maxWidthDp) {
            // Portrait: size the oval from the screen width
            reqOvalWidth = maxWidthDp * 0.64f
            reqOvalHeight = reqOvalWidth / 0.79f
        } else {
            // Landscape: size the oval from the screen height
            reqOvalHeight = maxHeightDp * 0.64f
            // Landscape example at 800x360dp: height 230.4dp and width 230.4×0.74 ≈ 170.5dp. In
            // both orientations the oval stays taller than it is wide.
            reqOvalWidth = reqOvalHeight * 0.74f
        }

        val cx = maxWidthDp / 2
        // Oval center sits 32dp above the screen center
        val cy = (maxHeightDp / 2) - 32.dp

        // DrawScope coordinates are in pixels, so the Dp geometry is converted here with the
        // current density. Both drawing layers below capture these values.
        val density = LocalDensity.current

        val ovalW = with(density) { reqOvalWidth.toPx() }
        val ovalH = with(density) { reqOvalHeight.toPx() }
        val centerX = with(density) { cx.toPx() }
        val centerY = with(density) { cy.toPx() }
        val strokeWidth = with(density) { ovalBorderWidth.toPx() }

        // 1. Dimmed background with transparent hole
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                .drawWithContent {
                    // Draws a 10% black tint over the whole layer, and the next call then erases
                    // it inside the oval.
                    drawRect(color = Color.Black.copy(alpha = 0.1f))
                    // BlendMode.Clear erases this layer's pixels inside the oval. The offscreen
                    // compositing set above keeps the clear inside this layer. Without it, the
                    // clear could also wipe the content drawn beneath instead of leaving it
                    // visible through the hole.
                    drawOval(
                        color = Color.Black,
                        topLeft = Offset(centerX - ovalW / 2, centerY - ovalH / 2),
                        size = Size(ovalW, ovalH),
                        blendMode = BlendMode.Clear
                    )
                }
        )

        // 2. Oval Border
        Box(
            modifier = Modifier
                .fillMaxSize()
                .drawWithContent {
                    // Uses the same topLeft and size as the hole, so the outline traces its edge.
                    // The animated borderColor is read here, so color changes redraw this layer.
                    drawOval(
                        color = borderColor,
                        topLeft = Offset(centerX - ovalW / 2, centerY - ovalH / 2),
                        size = Size(ovalW, ovalH),
                        style = Stroke(width = strokeWidth)
                    )
                }
        )

        // 3. Elements
        Column(
            modifier = Modifier
                .fillMaxSize()
                .navigationBarsPadding()
                .padding(bottom = DiditDimensions.spacingMD),
            verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The instruction is dropped on success. Its translucent rounded background sits
            // between two horizontal paddings, giving an outer margin plus inner padding around
            // the text.
            if (!isSuccess) {
                Text(
                    text = instruction,
                    style = DiditTypography.headline,
                    textAlign = TextAlign.Center,
                    color = Color.White,
                    modifier = Modifier
                        .padding(horizontal = DiditDimensions.spacingXL)
                        .background(
                            color = Color.Black.copy(alpha = 0.1f),
                            shape = RoundedCornerShape(12.dp)
                        )
                        .padding(horizontal = DiditDimensions.spacingXL, vertical = DiditDimensions.spacingMD)
                )
            }

            // Always present, so the gap above the bottom row stays the same even when the
            // instruction is hidden.
            Spacer(modifier = Modifier.height(DiditDimensions.spacingLG))

            // When the zoom control is shown on success, it is kept in the layout and hidden
            // through isVisible rather than removed here.
            if (shouldShowZoomControl) {
                CameraZoomControl(
                    zoomLevels = zoomLevels,
                    activeZoomLevel = activeZoomLevel,
                    isEnabled = isZoomEnabled,
                    isVisible = !isSuccess,
                    onZoomLevelChange = onZoomLevelChange!!,
                    modifier = Modifier.cameraZoomPillSpacing()
                )
                // Added only together with the zoom control, so no double gap appears when the
                // control is absent.
                Spacer(modifier = Modifier.height(DiditDimensions.spacingLG))
            }

            // Bottom row with camera switch and capture buttons.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = DiditDimensions.spacingLG),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Camera switcher (Left, centered in a 44dp box)
                Box(modifier = Modifier.size(44.dp), contentAlignment = Alignment.Center) {
                    // A null slot leaves this 44dp box empty. The box keeps its width, which the
                    // 44dp spacer at the row's end mirrors.
                    cameraSwitchContent?.invoke()
                }

                // Together with the matching weighted spacer after the button, this splits the
                // leftover width equally. With 44dp fixed on each side, the button sits at the
                // row's center.
                Spacer(modifier = Modifier.weight(1f))

                // Camera capture button (Center) or spacer if hidden
                if (showCameraButton && !isSuccess) {
                    // A null onCapture makes the tap do nothing, while the button is still shown.
                    IconButton(
                        onClick = {
                            onCapture?.invoke()
                        },
                        modifier = Modifier
                            .size(64.dp)
                            .shadow(elevation = 8.dp, shape = CircleShape)
                            .clip(CircleShape)
                            .background(Color.White)
                    ) {
                        Icon(
                            imageVector = Icons.Default.CameraAlt,
                            contentDescription = null,
                            tint = Color.Black,
                            modifier = Modifier.size(32.dp)
                        )
                    }
                } else {
                    // Matches the button's 64dp footprint, so the row's height and the centered
                    // layout don't shift when the button is hidden.
                    Spacer(modifier = Modifier.size(64.dp))
                }

                // Second half of the equal split that centers the capture slot.
                Spacer(modifier = Modifier.weight(1f))

                // Spacer for balance
                Spacer(modifier = Modifier.width(44.dp))
            }

            // Lift the shutter 50dp above the bottom
            Spacer(modifier = Modifier.height(50.dp))
        }
    }
}
