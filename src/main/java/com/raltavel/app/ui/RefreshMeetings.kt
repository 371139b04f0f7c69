/*
 * Marks the meetings as refreshing for the length of a reload, clearing the flag once the fetch
 * returns.
 */
package com.raltavel.app.ui

import androidx.compose.runtime.MutableState
import com.raltavel.app.data.DashApi
import com.raltavel.app.data.Meeting

internal suspend fun refreshMeetings(
    refreshing: MutableState<Boolean>,
    api: DashApi,
    rows: MutableState<List<Meeting>?>,
    loaded: MutableState<Boolean>,
) {
    refreshing.value = true
    reloadMeetings(api, rows, loaded)
    refreshing.value = false
}
