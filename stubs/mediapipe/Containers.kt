// Stand-in for MediaPipe Tasks Vision (com.google.mediapipe:tasks-vision), which no registry here serves:
// only the members the SDK's MediaPipeDocumentDetector and MediaPipeFaceDetector call. It runs no model:
// a detection is the box of the pixels that differ from the image's border colour (see PlainDetection.kt).
package com.google.mediapipe.tasks.components.containers

import android.graphics.RectF
import java.util.Optional

class Category(private val score: Float, private val categoryName: String) {
    fun score() = score
    fun categoryName() = categoryName
}

class NormalizedKeypoint(private val x: Float, private val y: Float) {
    fun x() = x
    fun y() = y
}

class Detection(
    private val categories: List<Category>,
    private val boundingBox: RectF,
    private val keypoints: Optional<List<NormalizedKeypoint>>,
) {
    fun categories() = categories
    fun boundingBox() = boundingBox
    fun keypoints() = keypoints
}
