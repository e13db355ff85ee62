// Stand-in for MediaPipe Tasks Vision (com.google.mediapipe:tasks-vision), which no registry here serves:
// only the members the SDK's MediaPipeDocumentDetector and MediaPipeFaceDetector call. It runs no model:
// a detection is the box of the pixels that differ from the image's border colour (see PlainDetection.kt).
package com.google.mediapipe.tasks.vision.core

enum class RunningMode { IMAGE, VIDEO, LIVE_STREAM }

class ImageProcessingOptions private constructor(val rotationDegrees: Int) {
    class Builder internal constructor() {
        private var rotation = 0
        fun setRotationDegrees(degrees: Int) = apply { rotation = degrees }
        fun build() = ImageProcessingOptions(rotation)
    }

    companion object {
        @JvmStatic fun builder() = Builder()
    }
}
