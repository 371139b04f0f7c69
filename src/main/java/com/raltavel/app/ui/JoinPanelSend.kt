package com.raltavel.app.ui

import androidx.compose.runtime.MutableState
import com.raltavel.app.AppGraph
import com.raltavel.app.data.Api

/**
 * Helper for the "join a meeting" panel ([JoinPanel]). Sends a bot to the pasted
 * meeting link; on success clears the link and refreshes the bot's jobs list.
 */
internal suspend fun joinPanelSend(
    graph: AppGraph,
    link: MutableState<String>,
    video: MutableState<Boolean>,
    platform: MutableState<String>,
    busy: MutableState<Boolean>,
    answer: MutableState<Api.JobsAnswer?>,
    message: MutableState<String>,
) {
    // Null means the bot was accepted. Otherwise it is the refusal text to show.
    val refused = graph.api.botSend(
        link.value,
        if (video.value) "video" else "audio",
        platform.value,
    )
    busy.value = false
    if (refused != null) {
        message.value = refused
    } else {
        // The link is kept on refusal so it can be resent.
        link.value = ""
        answer.value = graph.api.botJobs()
    }
}
