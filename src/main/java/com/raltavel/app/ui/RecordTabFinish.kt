package com.raltavel.app.ui

import com.raltavel.app.AppGraph

/** Finishes the current recording. */
internal suspend fun recordTabFinish(graph: AppGraph) {
    // Exceptions from finish propagate to the calling coroutine.
    graph.recorder.finish()
}
