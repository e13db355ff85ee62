// Stand-in for MediaPipe Tasks Vision (com.google.mediapipe:tasks-vision), which no registry here serves:
// only the members the SDK's MediaPipeDocumentDetector and MediaPipeFaceDetector call. It runs no model:
// a detection is the box of the pixels that differ from the image's border colour (see PlainDetection.kt).
package com.google.mediapipe.tasks.core

enum class Delegate { CPU, GPU }

class BaseOptions private constructor(val modelAssetPath: String?, val delegate: Delegate) {
    class Builder internal constructor() {
        private var path: String? = null
        private var delegate = Delegate.CPU
        fun setModelAssetPath(path: String) = apply { this.path = path }
        fun setDelegate(delegate: Delegate) = apply { this.delegate = delegate }
        fun build() = BaseOptions(path, delegate)
    }

    companion object {
        @JvmStatic fun builder() = Builder()
    }
}

class OutputHandler {
    fun interface ResultListener<R, I> {
        fun run(result: R, input: I)
    }
}

fun interface ErrorListener {
    fun onError(e: RuntimeException)
}
