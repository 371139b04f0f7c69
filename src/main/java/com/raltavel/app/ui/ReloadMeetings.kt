package com.raltavel.app.ui

import androidx.compose.runtime.MutableState
import com.raltavel.app.data.DashApi
import com.raltavel.app.data.Meeting

internal suspend fun resetAndReloadMeetings(
    api: DashApi,
    rows: MutableState<List<Meeting>>,
    loaded: MutableState<Boolean>,
) {
    // Clearing loaded first makes the list read as not loaded while it reloads.
    loaded.value = false
    reloadMeetings(api, rows, loaded)
}
