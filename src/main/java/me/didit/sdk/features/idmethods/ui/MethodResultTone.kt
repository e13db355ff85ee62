package me.didit.sdk.features.idmethods.ui

import androidx.compose.ui.graphics.Color
import me.didit.sdk.ui.theme.DiditColors

/** Glyph tone of the method-result panel. */
enum class MethodResultTone(val color: Color) { WARNING(DiditColors.warning), DANGER(DiditColors.error) }
