/*
 * The stages of face framing, from searching to success.
 */
package me.didit.sdk.features.face.models

enum class FaceFramingState {
    SEARCHING,
    ADJUST,
    CAPTURING,
    SUCCESS,
}
