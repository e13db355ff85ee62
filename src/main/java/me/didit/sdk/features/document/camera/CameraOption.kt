package me.didit.sdk.features.document.camera

import androidx.camera.core.CameraSelector

/** A camera the user can pick: its Camera2 id, its label ("Back camera 1"), and how to select it. */
data class CameraOption(
    val id: String,
    val label: String,
    val selector: CameraSelector,
    val isFront: Boolean,
)

/** A camera as enumerated, before it is labelled. */
internal data class CameraOptionDescriptor(val id: String, val isFront: Boolean)

/** A labelled camera, before its selector is built. */
internal data class CameraOptionLabel(val id: String, val label: String, val isFront: Boolean)
