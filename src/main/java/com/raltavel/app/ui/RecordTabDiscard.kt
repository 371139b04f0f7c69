package com.raltavel.app.ui

import com.raltavel.app.AppGraph

/**
 * Discards the current recording.
 */
internal suspend fun recordTabDiscard(graph: AppGraph) {
    // Exceptions from discardRecording propagate to the calling coroutine.
    graph.recorder.discardRecording()
}
