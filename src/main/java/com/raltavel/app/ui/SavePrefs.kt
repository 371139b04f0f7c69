/*
 * Sends the chosen notes preference to the API and maps the reply into Compose state: saved value
 * plus message on success, error text on failure.
 */
package com.raltavel.app.ui

import androidx.compose.runtime.MutableState

import com.raltavel.app.data.DashApi
import com.raltavel.app.data.NotesPrefs
import com.raltavel.app.data.Result

/** Save the notes preference. The reply decides success. */
internal suspend fun savePrefs(
    api: DashApi, on: Boolean,
    prefs: MutableState<NotesPrefs?>, prefsMsg: MutableState<String>,
    prefsErr: MutableState<String>, prefsBusy: MutableState<Boolean>,
) {
    when (val r = api.savePreferences(on)) {
        is Result.Ok -> { prefs.value = r.value; prefsMsg.value = "Saved." }
        is Result.Err -> prefsErr.value = r.message
    }
    // Reset after either branch, so the busy flag is cleared once a reply arrives.
    prefsBusy.value = false
}
