package me.didit.sdk.core.ml

import me.didit.sdk.R

/**
 * Instruction messages for the capture UI.
 * Each message maps to a string resource for localization support.
 */
enum class InstructionMessage(val stringResId: Int) {
    // Generic and state
    LOADING(R.string.common_loading),

    // Document capture
    PLACE_DOCUMENT(R.string.instruction_place_document),
    PLACE_DOCUMENT_BACK(R.string.instruction_place_document_back),

    // Directional
    MOVE_CLOSER(R.string.instruction_move_closer),
    MOVE_AWAY(R.string.instruction_move_away),
    MOVE_LEFT(R.string.instruction_move_left),
    MOVE_RIGHT(R.string.instruction_move_right),
    MOVE_UP(R.string.instruction_move_up),
    MOVE_DOWN(R.string.instruction_move_down),

    // Quality
    HOLD_STILL(R.string.instruction_hold_still),
    /**
     * ImageQualityAnalyzer picks these in the priority severe blur, too dark, overexposed, mild
     * blur, glare. It returns HOLD_STILL when none applies.
     */
    BLURRY(R.string.instruction_blurry),
    TOO_DARK(R.string.instruction_too_dark),
    TOO_BRIGHT(R.string.instruction_too_bright),
    GLARE(R.string.instruction_glare),

    // Status
    SCANNING(R.string.instruction_scanning),
    CAPTURED(R.string.instruction_captured)
}
