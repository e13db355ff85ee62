/*
 * Names the two lenses Configuration picks between for document and liveness cameras.
 */
package me.didit.sdk

enum class CameraLens {
    FRONT,
    BACK
}
