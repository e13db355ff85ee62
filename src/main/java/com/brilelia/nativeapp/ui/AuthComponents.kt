/*
 * Shared Compose building blocks for the sign-in and registration screens, kept in one visual
 * style. AuthLivingBackground gives a dark theme and a slowly drifting amber glow to whatever
 * content it wraps. The other composables are stateless: the caller passes the current mode,
 * password or click handlers, and these functions only draw and report taps. AuthProviderButtons
 * lays out one AuthProviderTile per sign-in provider, and PasswordStrengthMeter draws the score
 * that AuthRules.passwordStrength gives for the typed password.
 */
package com.brilelia.nativeapp.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Fingerprint
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brilelia.nativeapp.R
import com.brilelia.nativeapp.feature.account.AuthRules
import com.brilelia.nativeapp.ui.design.gold
import com.brilelia.nativeapp.ui.design.hairline
import com.brilelia.nativeapp.ui.design.ink
import com.brilelia.nativeapp.ui.design.muted
import com.brilelia.nativeapp.ui.design.panel

@Composable
fun AuthLivingBackground(
    reducedMotion: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // Read through a delegate, so this composable recomposes and switches branches below whenever
    // the foreground value changes.
    val foreground by rememberAuthForeground()
    // The glow only drifts while the app is in the foreground and motion is allowed.
    val phase: State<Float> = if (foreground && !reducedMotion) {
        // The transition exists only inside this branch, so when the app goes to the background or
        // reduced motion turns on, it leaves composition; on return it starts again from 0.
        val transition = rememberInfiniteTransition(label = "Auth ambient")
        // Goes from 0 to 1 over 18000 ms, then back to 0 over the next 18000 ms
        // (RepeatMode.Reverse), so the glow sweeps back and forth rather than jumping.
        transition.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(18000, easing = LinearEasing), RepeatMode.Reverse),
            label = "Amber glow",
        )
    } else {
        // Wrapped as a State so both branches have the same type; 0.5 holds the glow at the middle
        // of its sweep.
        rememberUpdatedState(0.5f)
    }
    // copy keeps every colour role from the outer theme except these five, which apply to the
    // whole content slot.
    MaterialTheme(
        colorScheme = MaterialTheme.colorScheme.copy(
            primary = Color(0xFFF5A623),
            onPrimary = Color(0xFF0B0E14),
            background = Color(0xFF0B0E14),
            surface = Color(0xFF12161F),
            outline = Color(0xFF222B38),
        ),
    ) {
        // Keyed on the State object, not its value, so the lambda is built once per branch;
        // phase.value is read only while drawing, so each animation frame only redraws and does
        // not recompose.
        val glow: DrawScope.() -> Unit = remember(phase) {
            {
                // x runs from 0.65 to 0.73 of the width as phase goes from 0 to 1; on a 1000 px
                // wide box that is 650 to 730 px, with 690 px when motion is off.
                val center = Offset(size.width * (phase.value * 0.08f + 0.65f), size.height * 0.35f)
                drawCircle(
                    brush = Brush.radialGradient(
                        listOf(Color(0xFFF5A623).copy(alpha = 0.16f), Color.Transparent),
                        center = center,
                        radius = size.width * 0.9f,
                    ),
                    radius = 0.9f * size.width,
                    center = center,
                )
            }
        }
        // background paints the flat fill first, then drawBehind paints the glow over it, and both
        // sit beneath content().
        Box(
            modifier = modifier
                .fillMaxSize()
                .background(Color(0xFF0B0E14))
                .drawBehind(glow),
            contentAlignment = Alignment.TopStart,
        ) { content() }
    }
}

@Composable
fun AuthSegmentedSwitch(
    currentMode: String,
    onSelectMode: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only the exact string "Login" selects the first tab; any other value, including an empty
    // string, highlights "Create Account".
    val isLogin = currentMode == "Login"
    // Both tabs share one interaction source, and with indication = null neither shows a ripple;
    // the selected highlight is the only visual feedback.
    val interaction = remember { MutableInteractionSource() }
    // Remembered per callback so the click lambdas keep the same identity across recompositions.
    // Tapping the tab that is already selected still calls onSelectMode.
    val selectLogin = remember(onSelectMode) { { onSelectMode("Login") } }
    val selectRegister = remember(onSelectMode) { { onSelectMode("Register") } }
    Box(
        modifier
            .fillMaxWidth()
            .height(48.dp)
            .background(panel, RoundedCornerShape(24.dp))
            .border(1.dp, hairline.copy(alpha = 0.7f), RoundedCornerShape(24.dp))
            .padding(4.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
            // 20 dp is the outer 24 dp corner radius minus the 4 dp padding, so the highlighted
            // segment's corners line up with the track.
            val segmentShape = RoundedCornerShape(20.dp)
            // clip comes before background and border so the gradient fill and its border follow
            // the rounded segment shape.
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clip(segmentShape)
                    .then(
                        if (isLogin) {
                            Modifier
                                .background(
                                    Brush.verticalGradient(
                                        listOf(
                                            Color.White.copy(alpha = 0.12f),
                                            gold.copy(alpha = 0.18f),
                                        ),
                                    ),
                                )
                                .border(
                                    1.dp,
                                    Brush.linearGradient(
                                        listOf(Color.White.copy(alpha = 0.35f), gold.copy(alpha = 0.3f)),
                                    ),
                                    segmentShape,
                                )
                        } else {
                            Modifier
                        },
                    )
                    .clickable(
                        interactionSource = interaction,
                        indication = null,
                        role = Role.Tab,
                        onClick = selectLogin,
                    )
                    .testTag("auth-tab-login"),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "Sign In",
                    color = if (isLogin) gold else muted,
                    fontWeight = if (isLogin) FontWeight.SemiBold else FontWeight.Normal,
                    style = MaterialTheme.typography.titleSmall,
                )
            }
            // Mirrors the login tab with the condition inverted, so exactly one of the two
            // segments carries the highlight at any time.
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clip(segmentShape)
                    .then(
                        if (!isLogin) {
                            Modifier
                                .background(
                                    Brush.verticalGradient(
                                        listOf(
                                            Color.White.copy(alpha = 0.12f),
                                            gold.copy(alpha = 0.18f),
                                        ),
                                    ),
                                )
                                .border(
                                    1.dp,
                                    Brush.linearGradient(
                                        listOf(Color.White.copy(alpha = 0.35f), gold.copy(alpha = 0.3f)),
                                    ),
                                    segmentShape,
                                )
                        } else {
                            Modifier
                        },
                    )
                    .clickable(
                        interactionSource = interaction,
                        indication = null,
                        role = Role.Tab,
                        onClick = selectRegister,
                    )
                    .testTag("auth-tab-register"),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "Create Account",
                    color = if (!isLogin) gold else muted,
                    fontWeight = if (!isLogin) FontWeight.SemiBold else FontWeight.Normal,
                    style = MaterialTheme.typography.titleSmall,
                )
            }
        }
    }
}

@Composable
fun PasskeyButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // This amber is the same value as the primary colour that AuthLivingBackground sets.
    val passkey = Color(0xFFF5A623)
    val shape = RoundedCornerShape(14.dp)
    Box(
        modifier
            .fillMaxWidth()
            .heightIn(min = 50.dp)
            .clip(shape)
            .background(
                Brush.horizontalGradient(
                    listOf(passkey.copy(alpha = 0.12f), panel.copy(alpha = 0.95f), passkey.copy(alpha = 0.08f)),
                ),
            )
            .border(
                1.dp,
                Brush.horizontalGradient(
                    listOf(passkey.copy(alpha = 0.6f), gold.copy(alpha = 0.4f), passkey.copy(alpha = 0.5f)),
                ),
                shape,
            )
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .testTag("auth-passkey-button"),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Has its own description, so screen readers announce "Passkey" as well as the button
            // text.
            Icon(
                Icons.Outlined.Fingerprint,
                contentDescription = "Passkey",
                tint = passkey,
                modifier = Modifier.size(24.dp),
            )
            Spacer(Modifier.width(10.dp))
            Text(
                "Sign in with Passkey",
                color = ink,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleSmall,
            )
        }
    }
}

@Composable
fun AuthProviderButtons(
    onGoogle: () -> Unit,
    onFacebook: () -> Unit,
    onPasskey: (() -> Unit)? = null,
    enabled: Boolean = true,
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The passkey tile appears only when a handler is given. Each tile has weight 1, so two or
        // three tiles split the row width equally.
        if (onPasskey != null) {
            AuthProviderTile("Passkey", "auth-passkey-button", onPasskey, enabled, Modifier.weight(1f)) {
                Icon(Icons.Outlined.Fingerprint, contentDescription = "Passkey")
            }
        }
        AuthProviderTile("Google", "auth-social-Google", onGoogle, enabled, Modifier.weight(1f)) { GoogleIcon() }
        AuthProviderTile("Facebook", "auth-social-Facebook", onFacebook, enabled, Modifier.weight(1f)) {
            FacebookIcon()
        }
    }
}

@Composable
private fun AuthProviderTile(
    label: String,
    tag: String,
    onClick: () -> Unit,
    enabled: Boolean,
    modifier: Modifier,
    content: @Composable () -> Unit,
) {
    // Remembered per label; the tile is announced as "Continue with Google" and so on, while the
    // provider images themselves have no description.
    val accessibilityLabel: SemanticsPropertyReceiver.() -> Unit = remember(label) {
        { contentDescription = "Continue with $label" }
    }
    // The caller's modifier (a row weight) comes first, then the minimum height, test tag and
    // semantics are added to it.
    OutlinedButton(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier
            .heightIn(min = 54.dp)
            .testTag(tag)
            .semantics(properties = accessibilityLabel),
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.outlinedButtonColors(containerColor = Color(0xFF11171E)),
        border = BorderStroke(1.dp, Color(0xFF394452)),
    ) {
        content()
    }
}

@Composable
fun GoogleIcon(modifier: Modifier = Modifier.size(28.dp)) {
    // contentDescription is null because the surrounding tile supplies the accessible label.
    Image(
        painter = painterResource(R.drawable.auth_google),
        contentDescription = null,
        modifier = modifier,
    )
}

@Composable
fun FacebookIcon(modifier: Modifier = Modifier.size(28.dp)) {
    Image(
        painter = painterResource(R.drawable.auth_facebook),
        contentDescription = null,
        modifier = modifier,
    )
}

@Composable
fun AuthOrDivider(text: String, modifier: Modifier = Modifier) {
    Row(
        modifier.fillMaxWidth().padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both dividers have weight 1, so the text stays centred and the lines share the remaining
        // width.
        HorizontalDivider(Modifier.weight(1f), color = hairline.copy(alpha = 0.45f))
        Text(
            text,
            modifier = Modifier.padding(horizontal = 12.dp),
            color = muted,
            style = MaterialTheme.typography.bodySmall,
        )
        HorizontalDivider(Modifier.weight(1f), color = hairline.copy(alpha = 0.45f))
    }
}

@Composable
fun PasswordStrengthMeter(password: String, modifier: Modifier = Modifier) {
    // Nothing is drawn, and no space is taken, until the user types something.
    if (password.isEmpty()) return
    val score = AuthRules.passwordStrength(password)
    // The score must fall in 0..4, or this index throws. Scores 0 and 1 both read "Weak".
    val label = listOf("Weak", "Weak", "Fair", "Good", "Strong")[score]
    // Example: score 3 gives amber and "Good", score 4 gives green, and 0 or 1 gives red.
    val color = when (score) {
        2, 3 -> Color(0xFFF5A623)
        4 -> Color(0xFF70DCAB)
        else -> Color(0xFFFF91A4)
    }
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Four bars, and the first score bars are filled. A score of 3 fills three and leaves
            // one in the hairline colour; a score of 0 leaves all four empty.
            repeat(4) { index ->
                Box(
                    Modifier
                        .weight(1f)
                        .height(4.dp)
                        .background(if (index < score) color else hairline, RoundedCornerShape(2.dp)),
                )
            }
        }
        // The label uses the same colour as the filled bars.
        Text("$label password", color = color, style = MaterialTheme.typography.labelSmall)
    }
}
