/*
 * Keeps one stored composable lambda that draws FaceRecommendations with its default arguments.
 */
package me.didit.sdk.features.idmethods.ui

import androidx.compose.runtime.Composable
import me.didit.sdk.features.face.ui.FaceRecommendations

object ComposableSingletonsIdLookupSelfieScreensKt {
    internal val faceRecommendationsBody: @Composable () -> Unit = @Composable {
        FaceRecommendations()
    }
}
