/*
 * Builds a VideoPlayer from a SimplifiedExoPlayer tied to the given lifecycle, and can optionally
 * wrap it in a VisibilityAwareVideoPlayer that has a new ViewVisibilityTracker.
 */
package com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.videoplayer

import android.content.Context
import androidx.lifecycle.Lifecycle
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.ViewVisibilityTracker
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.SimplifiedExoPlayer
import com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.vast.render.compose.VideoPlayer

internal fun VideoPlayer(
    context: Context,
    lifecycle: Lifecycle,
    controlPlaybackDependingOnPlayerVisibility: Boolean = false
): VideoPlayer {
    val videoPlayer = SimplifiedExoPlayer(context, lifecycle)

    // The wrapper is added only when the flag is set; with the default false, the bare player is
    // returned.
    return if (controlPlaybackDependingOnPlayerVisibility) {
        VisibilityAwareVideoPlayer(videoPlayer, ViewVisibilityTracker())
    } else {
        videoPlayer
    }
}
