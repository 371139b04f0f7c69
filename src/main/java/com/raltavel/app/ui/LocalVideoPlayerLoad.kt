package com.raltavel.app.ui

import androidx.compose.runtime.MutableState
import com.raltavel.app.AppGraph
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * LaunchedEffect body for LocalVideoPlayer: loads the local video file off the
 * main thread and publishes its path, or flags a failure when there is none.
 */
internal suspend fun localVideoPlayerLoad(
    graph: AppGraph,
    failed: MutableState<Boolean>,
    path: MutableState<String>,
) {
    // File lookup runs on the IO dispatcher, off the main thread.
    val file = withContext(Dispatchers.IO) { graph.recorder.localVideoFile() }
    // Null means no local video. The previous path is left as is.
    if (file == null) {
        failed.value = true
    } else {
        path.value = file.path
        // A failure flag from an earlier run is cleared once a path is set.
        failed.value = false
    }
}
