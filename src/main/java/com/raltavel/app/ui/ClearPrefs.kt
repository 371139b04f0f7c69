/*
 * Sends a null notes preference and maps the reply into Compose state: new value plus message on
 * success, error text on failure.
 */
package com.raltavel.app.ui

import androidx.compose.runtime.MutableState

import com.raltavel.app.data.DashApi
import com.raltavel.app.data.NotesPrefs
import com.raltavel.app.data.Result

/** Clear the notes preference by saving null. The reply decides success. */
internal suspend fun clearPrefs(
    api: DashApi,
    prefs: MutableState<NotesPrefs?>, prefsMsg: MutableState<String>,
    prefsErr: MutableState<String>, prefsBusy: MutableState<Boolean>,
) {
    when (val r = api.savePreferences(null)) {
        is Result.Ok -> { prefs.value = r.value; prefsMsg.value = "Saved." }
        is Result.Err -> prefsErr.value = r.message
    }
    // Reset after either branch, so the busy flag is cleared once a reply arrives.
    prefsBusy.value = false
}
