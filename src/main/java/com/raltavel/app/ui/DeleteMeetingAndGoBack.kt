package com.raltavel.app.ui

import androidx.compose.runtime.MutableState
import com.raltavel.app.data.DashApi

/**
 * Delete the meeting on the server and go back. An empty result means success; otherwise the
 * error is shown, with a retry hint for a meeting that is still in progress.
 */
internal suspend fun deleteMeetingAndGoBack(
    api: DashApi,
    id: String,
    onBack: () -> Unit,
    deleting: MutableState<Boolean>,
    deleteOpen: MutableState<Boolean>,
    deleteMsg: MutableState<String>
) {
    val error = api.deleteMeeting(id)
    // Reset before the branch so the busy state ends on both success and failure.
    deleting.value = false
    if (error.isEmpty()) {
        deleteOpen.value = false
        onBack()
    } else {
        // Only the "in_progress" code gets its own message. Any other non-empty code gets the
        // generic one.
        deleteMsg.value = if (error == "in_progress")
            "This meeting is still being processed. Try again in a few minutes."
        else "The meeting could not be deleted. Try again."
    }
}
