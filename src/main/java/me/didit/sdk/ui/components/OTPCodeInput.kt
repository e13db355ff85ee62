/*
 * Shows a one-time code as a row of digit boxes, while a nearly invisible text field holds the
 * real input and the boxes only display it. The caller owns the code string, and every edit passes
 * through sanitizeOtpDigits before it reaches onCodeChange. When smsAutofill is set, an SMS OTP
 * autofill node is registered for as long as the composable is shown. Its bounds come from the
 * root's window position, and it is requested or cancelled as the hidden field gains or loses
 * focus. Effects keyed on code report a complete code and refocus the field after a full code is
 * cleared.
 */
package me.didit.sdk.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.AutofillNode
import androidx.compose.ui.autofill.AutofillType
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalAutofill
import androidx.compose.ui.platform.LocalAutofillTree
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.ThemeManager

@Composable
fun OTPCodeInput(
    code: String,
    onCodeChange: (String) -> Unit,
    codeLength: Int = 6,
    onCodeComplete: ((String) -> Unit)? = null,
    autoFocus: Boolean = true,
    smsAutofill: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val focusRequester = remember { FocusRequester() }
    val isFieldFocused = remember { mutableStateOf(false) }
    val keyboardController = LocalSoftwareKeyboardController.current
    // Holds the code length seen by the previous run of the code effect. This lets a reset from a
    // full code to empty be told apart from a field that simply starts empty.
    val previousCodeLength = remember { mutableIntStateOf(code.length) }
    // The onFill lambda is remembered per codeLength, so it reads the newest onCodeChange through
    // this state instead of keeping the first one.
    val onCodeChangeRef = rememberUpdatedState(onCodeChange)
    val autofillManager = if (smsAutofill) LocalAutofill.current else null
    val autofillNode = if (smsAutofill) {
        // Keyed on codeLength, so a new length builds a new node whose onFill extracts codes of
        // that length.
        remember(codeLength) {
            AutofillNode(
                autofillTypes = listOf(AutofillType.SmsOtpCode),
                onFill = { fillText ->
                    val fullOtp = extractOtpCode(fillText, codeLength)
                    onCodeChangeRef.value(
                        fullOtp ?: sanitizeOtpDigits(fillText, codeLength)
                    )
                }
            )
        }.also {
            val autofillTree = LocalAutofillTree.current
            // Keyed on the node, so a replaced node is removed from the tree by id before its
            // successor is added.
            DisposableEffect(it) {
                autofillTree += it
                onDispose {
                    autofillTree.children.remove(it.id)
                }
            }
        }
    } else {
        null
    }

    LaunchedEffect(autoFocus) {
        if (autoFocus) {
            // Focus is requested after a 300 ms pause. Any exception from requestFocus or show is
            // swallowed, which leaves the field unfocused without failing composition.
            delay(300)
            try {
                focusRequester.requestFocus()
                keyboardController?.show()
            } catch (_: Exception) { }
        }
    }

    LaunchedEffect(code) {
        // Refocuses only when the previous run saw a full code and this one sees an empty code.
        // For example, with length 6, going from "123456" to "" shows the keyboard again.
        if (code.isEmpty() && previousCodeLength.intValue == codeLength) {
            delay(100)
            try {
                focusRequester.requestFocus()
                keyboardController?.show()
            } catch (_: Exception) { }
        }

        // Fires on each run whose code has full length, which means once per distinct full-length
        // value, since the effect restarts only when code changes.
        if (code.length == codeLength) {
            onCodeComplete?.invoke(code)
        }

        // Updated last, so the refocus check above compares against the previous run's length.
        previousCodeLength.intValue = code.length
    }

    val rootModifier = if (autofillNode != null) {
        // The focus listener below skips autofill requests until this callback has set the node's
        // bounding box.
        modifier.onGloballyPositioned { coordinates ->
            autofillNode.boundingBox = coordinates.boundsInWindow()
        }
    } else {
        modifier
    }

    Box(
        modifier = rootModifier,
        contentAlignment = Alignment.TopStart
    ) {
        // Nearly invisible field that receives the keyboard input; the digit boxes only display it.
        BasicTextField(
            value = code,
            onValueChange = { newValue ->
                val filtered = sanitizeOtpDigits(newValue, codeLength)
                if (filtered != code) onCodeChange(filtered)
            },
            modifier = Modifier
                .focusRequester(focusRequester)
                .size(1.dp)
                .alpha(0.01f)
                .onFocusChanged { focusState ->
                    isFieldFocused.value = focusState.isFocused
                    val node = autofillNode
                    val manager = autofillManager
                    // Does nothing without autofill, or before the node has been positioned.
                    if (node == null || manager == null || node.boundingBox == null) return@onFocusChanged
                    if (focusState.isFocused) {
                        manager.requestAutofillForNode(node)
                    } else {
                        manager.cancelAutofillForNode(node)
                    }
                },
            keyboardOptions = KeyboardOptions(
                keyboardType = if (smsAutofill) KeyboardType.Number else KeyboardType.NumberPassword,
                imeAction = ImeAction.Done,
            ),
            singleLine = true,
        )

        // Forced left-to-right so the first digit stays in the leftmost box under RTL locales.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            Row(
                modifier = Modifier.clickable {
                    try {
                        focusRequester.requestFocus()
                        keyboardController?.show()
                    } catch (_: Exception) { }
                },
                horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
                verticalAlignment = Alignment.Top,
            ) {
                repeat(codeLength) { index ->
                    val char = code.getOrNull(index)
                    // The box at index code.length is the next one to fill. With "12" and length
                    // 6, box 2 is active; a full code leaves no box active.
                    val isActive = code.length == index
                    DigitBox(
                        digit = char,
                        isActive = isActive,
                        isFocused = isFieldFocused.value,
                    )
                }
            }
        }
    }
}

@Composable
private fun DigitBox(digit: Char?, isActive: Boolean, isFocused: Boolean) {
    // The highlight needs the box to be active and the hidden field to be focused, so an unfocused
    // field shows every box plain.
    val borderColor =
        if (isActive && isFocused) ThemeManager.button1
        else ThemeManager.surface2
    val borderWidth = if (isActive && isFocused) 2.dp else 1.dp
    val shape = RoundedCornerShape(ThemeManager.radiusButton)

    Box(
        modifier = Modifier
            .size(44.dp, 52.dp)
            .background(ThemeManager.surface2, shape)
            .border(borderWidth, borderColor, shape),
        contentAlignment = Alignment.Center
    ) {
        if (digit != null) {
            Text(
                text = digit.toString(),
                color = ThemeManager.pillText,
                style = TextStyle(
                    fontSize = 27.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.Monospace,
                ),
            )
        } else if (isActive && isFocused) {
            Box(
                modifier = Modifier
                    .width(2.dp)
                    .height(24.dp)
                    .background(ThemeManager.button1)
            )
        }
    }
}

/**
 * Keeps only ASCII '0'..'9', so other digit characters are dropped, then cuts the result to
 * length. Empty input gives "".
 */
fun sanitizeOtpDigits(raw: String, length: Int): String {
    return raw.filter { it in '0'..'9' }.take(length)
}

fun extractOtpCode(text: String, length: Int): String? {
    // Matches a run of exactly length digits with no digit on either side. With length 6, "Code
    // 123456, ref 9876543" gives "123456" and skips the 7-digit run. It returns null when no such
    // run exists, and onFill then falls back to sanitizing.
    val pattern = Regex("(?<!\\d)\\d{$length}(?!\\d)")
    return pattern.find(text)?.value
}
