// Stand-in for MediaPipe Tasks Vision (com.google.mediapipe:tasks-vision), which no registry here serves:
// only the members the SDK's MediaPipeDocumentDetector and MediaPipeFaceDetector call. It runs no model:
// a detection is the box of the pixels that differ from the image's border colour (see PlainDetection.kt).
package com.google.mediapipe.framework.image

import android.graphics.Bitmap

class MPImage internal constructor(val bitmap: Bitmap)

class BitmapImageBuilder(private val bitmap: Bitmap) {
    fun build(): MPImage = MPImage(bitmap)
}
