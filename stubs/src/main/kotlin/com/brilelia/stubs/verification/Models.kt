package com.brilelia.stubs.verification

import okhttp3.mockwebserver.MockResponse

/**
 * The on-device detection models the SDK downloads from its web host (GET `/{file}.tflite`). The
 * MediaPipe stand-in the program is built with reads no model, so each file holds only its name.
 */
internal class ModelArea : Area {
    override fun handle(call: Call): MockResponse? {
        val (name) = call.match("GET", "/([A-Za-z0-9_.]+\\.tflite)") ?: return null
        return MockResponse().setResponseCode(200).setHeader("Content-Type", "application/octet-stream").setBody(name)
    }
}
