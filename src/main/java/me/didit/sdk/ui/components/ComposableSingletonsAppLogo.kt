package me.didit.sdk.ui.components

import androidx.compose.runtime.Composable
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageScope

/**
 * One shared lambda per slot; the loading state of the logo draws nothing.
 */
internal object ComposableSingletonsAppLogo {
    /** Loading slot of the logo image; draws nothing. */
    var `lambda-1`: @Composable SubcomposeAsyncImageScope.(AsyncImagePainter.State.Loading) -> Unit =
        { _: AsyncImagePainter.State.Loading ->
        }
}
