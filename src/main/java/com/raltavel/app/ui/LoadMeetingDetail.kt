package com.raltavel.app.ui

import androidx.compose.runtime.MutableState
import com.raltavel.app.data.DashApi
import org.json.JSONObject

/** Fetch the meeting detail and reset the outputs derived from it. */
internal suspend fun loadMeetingDetail(
    api: DashApi,
    id: String,
    detail: MutableState<JSONObject?>,
    notes: MutableState<String?>,
    legacy: MutableState<JSONObject?>,
    transcript: MutableState<String?>,
    title: MutableState<String?>
) {
    // If api.meeting returns null, every output below stays null.
    detail.value = api.meeting(id)
    // Cleared so that values from a previously loaded meeting never show beside the new detail.
    notes.value = null
    legacy.value = null
    transcript.value = null
    title.value = null
    // Use the transcript from the detail response when it has one.
    detail.value?.let { if (!it.isNull("transcript")) transcript.value = it.optString("transcript") }
}
