package com.raltavel.app.ui

import androidx.compose.runtime.MutableState

import com.raltavel.app.AppGraph
import com.raltavel.app.data.Api

/** Send the deletion request, then finish on Deleted, mark the account as closing on Closing,
 *  or show the failure message. */
internal suspend fun runDeleteAccount(
    graph: AppGraph, code: MutableState<String>, confirm: MutableState<String>,
    onClose: () -> Unit,
    closing: MutableState<Boolean>, error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    val api = graph.api
    when (val outcome = api.deleteAccount(code.value, confirm.value)) {
        // Only Deleted finishes the screen; Closing just sets a flag and Failed shows the message.
        Api.DeleteOutcome.Deleted -> finishDelete(graph, onClose)
        Api.DeleteOutcome.Closing -> closing.value = true
        is Api.DeleteOutcome.Failed -> error.value = outcome.message
    }
    // Reset on every outcome, including after finishDelete returns.
    busy.value = false
}

/** The account is gone: erase this phone's data (which signs out), then close. */
internal fun finishDelete(graph: AppGraph, onClose: () -> Unit) {
    graph.eraseLocalData()
    onClose()
}
