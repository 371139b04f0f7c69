package com.raltavel.app.ui

import androidx.compose.runtime.MutableState
import com.raltavel.app.data.DashApi
import com.raltavel.app.data.Meeting

internal suspend fun resetAndReloadMeetings(
    api: DashApi,
    rows: MutableState<List<Meeting>?>,
    loaded: MutableState<Boolean>,
) {
    // Clearing loaded first makes the list read as not loaded while it reloads.
    loaded.value = false
    reloadMeetings(api, rows, loaded)
}

/** Fetches the list again; a failed fetch keeps the rows already shown. */
internal suspend fun reloadMeetings(
    api: DashApi,
    rows: MutableState<List<Meeting>?>,
    loaded: MutableState<Boolean>,
) {
    api.meetings(250)?.let { rows.value = it }
    loaded.value = true
}
