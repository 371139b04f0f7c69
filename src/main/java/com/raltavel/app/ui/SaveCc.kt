/*
 * Saves the Cc text through the API; on success the returned value goes to the graph's dash and
 * into a confirmation message, on failure only the error text is set.
 */
package com.raltavel.app.ui

import androidx.compose.runtime.MutableState

import com.raltavel.app.AppGraph
import com.raltavel.app.data.DashApi
import com.raltavel.app.data.Result

/** Save the Cc email(s): an empty value means no copies are sent. The reply decides success. */
internal suspend fun saveCc(
    api: DashApi, graph: AppGraph,
    cc: MutableState<String>, ccMsg: MutableState<String>,
    ccErr: MutableState<String>, ccBusy: MutableState<Boolean>,
) {
    when (val r = api.saveCc(cc.value)) {
        is Result.Ok -> {
            graph.dash.setCc(r.value)
            // Built from the reply, not the typed text: "a,b" is shown as "a, b", and an empty
            // reply gives the no-copies message.
            ccMsg.value =
                if (r.value.isEmpty()) {
                    "Saved. No copies will be sent."
                } else {
                    "Saved. Copies of every summary will go to " +
                        r.value.split(',').joinToString(", ") + "."
                }
        }
        is Result.Err -> ccErr.value = r.message
    }
    ccBusy.value = false
}
