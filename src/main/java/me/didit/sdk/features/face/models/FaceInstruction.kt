/*
 * Links each on-screen face instruction to its string resource and groups the instructions into
 * framing stages for capture feedback.
 */
package me.didit.sdk.features.face.models

import androidx.annotation.StringRes
import me.didit.sdk.R

enum class FaceInstruction(
    @param:StringRes val stringRes: Int,
) {
    PLACE_HEAD(R.string.face_instruction_place_head),
    MOVE_CLOSER(R.string.face_instruction_move_closer),
    HOLD_ON(R.string.face_instruction_hold_on),
    RECOGNISED(R.string.face_instruction_recognised),
    FACE_CAMERA(R.string.face_instruction_face_camera),
    PLACE_HEAD_PHOTO(R.string.face_instruction_place_head_photo);

    val framingState: FaceFramingState
        get() = when (this) {
            PLACE_HEAD, PLACE_HEAD_PHOTO -> FaceFramingState.SEARCHING
            MOVE_CLOSER, FACE_CAMERA -> FaceFramingState.ADJUST
            HOLD_ON -> FaceFramingState.CAPTURING
            RECOGNISED -> FaceFramingState.SUCCESS
        }
}
