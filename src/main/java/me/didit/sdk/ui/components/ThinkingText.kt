package me.didit.sdk.ui.components

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Rotating progress text, animated character by character.
 *
 * - Each character moves up 3 dp and fades from 0 → 0.7 over **280 ms** with a per-char
 * stagger of **30 ms**.
 * - While holding, each character shimmers linearly between 0.7 and full opacity
 * (750 ms half-cycle), staggered by **55 ms** per char.
 * - On the way out, the stagger runs in reverse at **18 ms** per char, fade-out is **220 ms**,
 * and the char rises 2 dp before disappearing.
 * - Once a message has fully exited, it rotates to the next one. With a single message the
 * text stays in the hold phase.
 * - Base opacity is **0.7**.
 *
 * When any string contains a complex-script codepoint (Arabic, Indic, Thai, …), we fall back
 * to a [Crossfade] between full messages with no per-character animation: splitting glyphs apart
 * breaks shaping in those scripts.
 */
@Composable
fun ThinkingText(
    messages: List<String>,
    modifier: Modifier = Modifier,
    holdMs: Long = HOLD_MS_DEFAULT,
) {
    // Returning here also keeps the modulo below from dividing by zero.
    if (messages.isEmpty()) return

    val requiresComplexShaping =
        remember(messages) { messages.any { COMPLEX_SCRIPT_REGEX.containsMatchIn(it) } }

    // Starts at 0 for each `messages` value and only advances when a cycle ends.
    val idx = remember(messages) { mutableStateOf(0) }
    val current = messages[idx.value % messages.size]

    if (requiresComplexShaping) {
        // Keyed on idx, so every advance restarts the 2.6 s wait.
        LaunchedEffect(idx.value, messages) {
            if (messages.size <= 1) return@LaunchedEffect
            delay(CROSSFADE_HOLD_MS)
            idx.value = (idx.value + 1) % messages.size
        }
        Crossfade(
            targetState = current,
            modifier = modifier.clearAndSetSemantics { contentDescription = current },
            animationSpec = tween(durationMillis = 300, easing = EASE_IOS),
        ) { t ->
            Text(
                text = t,
                textAlign = TextAlign.Center,
                color = ThemeManager.onBackground,
                style = DiditTypography.caption,
            )
        }
        return
    }

    val phase = remember(messages) { mutableStateOf(ThinkingPhase.IN) }
    val chars = remember(current) { current.toList() }
    // Tokenize once per `current`: each token is a run of non-space characters and the
    // global char index where its first char lands so the per-character animation keys
    // (`(total - 1 - index)` on exit, etc.) line up with the flat `chars` index.
    val tokens = remember(current) {
        val result = mutableListOf<ThinkingWord>()
        var startIndex = 0
        for (token in current.split(" ")) {
            val tokenChars = token.toList()
            result.add(ThinkingWord(chars = tokenChars, startIndex = startIndex))
            // The +1 skips the single space that split(" ") removed, so startIndex matches the
            // index in `chars`. For "ab cd", "ab" starts at 0 and "cd" at 3; consecutive spaces
            // yield empty tokens that still advance by 1.
            startIndex += tokenChars.size + 1
        }
        result
    }
    val total = chars.size

    LaunchedEffect(idx.value, messages) {
        // `phase` is only reset when `messages` changes, so it would otherwise still read OUT from
        // the previous message.
        phase.value = ThinkingPhase.IN
        // An empty message still waits one stagger step. Ten chars wait 10 × 30 + 280 = 580 ms to
        // reach HOLD and 10 × 18 + 220 = 400 ms to finish OUT.
        val charCount = chars.size.coerceAtLeast(1)
        // Wait for the last char to finish fading in.
        delay(charCount * STAGGER_IN_MS + CHAR_IN_MS.toLong())
        phase.value = ThinkingPhase.HOLD
        // With a single message the phase stays HOLD and the shimmer loops indefinitely.
        if (messages.size <= 1) return@LaunchedEffect
        delay(holdMs)
        phase.value = ThinkingPhase.OUT
        delay(charCount * STAGGER_OUT_MS + CHAR_OUT_MS.toLong())
        idx.value = (idx.value + 1) % messages.size
    }

    // A new idx recreates every char, so its Animatables start again at alpha 0 and 3 dp down
    // instead of keeping the previous message's exit values.
    key(idx.value) {
        ThinkingFlowRow(
            tokens = tokens,
            total = total,
            phase = phase.value,
            modifier = modifier.clearAndSetSemantics { contentDescription = current },
        )
    }
}

/**
 * Lays out [tokens] with [DiditFlowRow]. Each token is its own [Row] of
 * [AnimatedThinkingChar]s, so wrapping happens at word boundaries and words never break
 * mid-word.
 */
@Composable
private fun ThinkingFlowRow(
    tokens: List<ThinkingWord>,
    total: Int,
    phase: ThinkingPhase,
    modifier: Modifier = Modifier,
) {
    DiditFlowRow(
        modifier = modifier,
        horizontalSpacing = 4.dp,
        verticalSpacing = 2.dp,
    ) {
        for (token in tokens) {
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                token.chars.forEachIndexed { j, char ->
                    AnimatedThinkingChar(
                        char = char,
                        index = token.startIndex + j,
                        total = total,
                        phase = phase,
                    )
                }
            }
        }
    }
}

@Composable
private fun AnimatedThinkingChar(char: Char, index: Int, total: Int, phase: ThinkingPhase) {
    val alpha = remember { Animatable(0f) }
    val rise = remember { Animatable(RISE_IN_DP) }

    // A phase change cancels this effect, which stops the HOLD loop and any running child
    // animation.
    LaunchedEffect(phase) {
        when (phase) {
            ThinkingPhase.IN -> {
                delay(index.toLong() * STAGGER_IN_MS)
                // Alpha runs in a child coroutine so it animates alongside the rise rather than
                // before it.
                launch {
                    alpha.animateTo(BASE_OPACITY, tween(CHAR_IN_MS, easing = EASE_IOS))
                }
                rise.animateTo(0f, tween(CHAR_IN_MS, easing = EASE_IOS))
            }

            ThinkingPhase.HOLD -> {
                delay(index.toLong() * SHIMMER_STEP_MS)
                // Linear shimmer between BASE_OPACITY and full opacity until the phase changes.
                while (isActive) {
                    alpha.animateTo(1f, tween(SHIMMER_HALF_CYCLE_MS, easing = LinearEasing))
                    alpha.animateTo(BASE_OPACITY, tween(SHIMMER_HALF_CYCLE_MS, easing = LinearEasing))
                }
            }

            ThinkingPhase.OUT -> {
                // The last character leaves first. With total 5 ("ab cd"), index 4 waits 0 ms and
                // index 0 waits 4 × 18 = 72 ms; space indices count but have no composable.
                val reverseIndex = total - 1 - index
                delay(reverseIndex.toLong() * STAGGER_OUT_MS)
                launch {
                    alpha.animateTo(0f, tween(CHAR_OUT_MS, easing = EASE_IOS))
                }
                rise.animateTo(RISE_OUT_DP, tween(CHAR_OUT_MS, easing = EASE_IOS))
            }

            else -> Unit
        }
    }

    // Alpha and vertical offset are applied in the graphics layer.
    Text(
        text = char.toString(),
        color = ThemeManager.onBackground,
        style = DiditTypography.caption,
        modifier = Modifier.graphicsLayer {
            // `this.` is needed because the local `alpha` Animatable shadows the layer property.
            this.alpha = alpha.value
            // Positive translation is downward: chars start 3 dp below, settle at 0 and exit 2 dp
            // above.
            translationY = rise.value.dp.toPx()
        },
    )
}

internal val EASE_IOS = CubicBezierEasing(0.32f, 0.72f, 0f, 1f)
private const val CHAR_IN_MS: Int = 280
private const val CHAR_OUT_MS: Int = 220
private const val STAGGER_IN_MS: Int = 30
private const val STAGGER_OUT_MS: Int = 18
private const val HOLD_MS_DEFAULT: Long = 1_600
private const val BASE_OPACITY: Float = 0.7f
private const val RISE_IN_DP: Float = 3f
private const val RISE_OUT_DP: Float = -2f
private const val SHIMMER_HALF_CYCLE_MS: Int = 750

/** Per-character stagger of the hold shimmer. */
private const val SHIMMER_STEP_MS: Int = 55

private const val CROSSFADE_HOLD_MS: Long = 2_600

private const val COMPLEX_SCRIPT_PATTERN =
    "[" +
        "\u0600-\u06FF" + // Arabic
        "\u0750-\u077F" + // Arabic Supplement
        "\u08A0-\u08FF" + // Arabic Extended-A
        "\uFB50-\uFDFF" + // Arabic Presentation Forms-A
        "\uFE70-\uFEFF" + // Arabic Presentation Forms-B
        "\u0900-\u0DFF" + // Indic ranges
        "\u0E00-\u0E7F" + // Thai
        "\u0E80-\u0EFF" + // Lao
        "\u0F00-\u0FFF" + // Tibetan
        "\u1000-\u109F" + // Myanmar
        "\u1780-\u17FF" + // Khmer
        "]"

private val COMPLEX_SCRIPT_REGEX = Regex(COMPLEX_SCRIPT_PATTERN)
