package com.raltavel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.raltavel.app.data.DashApi
import com.raltavel.app.data.MeetingFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Body of the dialog that asks before the summary or the discussion is generated again.
 * It shows the estimated charge for the chosen mode.
 */
@Composable
private fun GenerateDialogBody(
  mode: MutableState<String>,
  estimate: MutableState<JSONObject?>,
  message: MutableState<String>,
) {
  Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
    Text(
      if (mode.value == "summary")
        "The model reads the raw transcript and writes the summary again. " +
            "It replaces the current summary."
      else
        "The model rewrites the raw transcript so that it reads clearly. " +
            "It replaces the current Discussion, if there is one."
    )
    // If no estimate has loaded yet, or the field is absent, the charge shown falls back to zero.
    val e = estimate.value?.optJSONObject("generateEstimate")
    // Any mode other than "summary" is priced as a discussion rewrite.
    val micro =
      if (mode.value == "summary") e?.optLong("summaryMicro") ?: 0L
      else e?.optLong("discussionMicro") ?: 0L
    Text(
      "It is billed to your credit: about ${MeetingFormat.usd(micro)}. " +
          "Every click is one more charge, listed in the cost and in the lifecycle. It can take up to a minute."
    )
    Msg(message.value, false)
  }
}

/**
 * Disabled while busy, because each run is billed separately and a repeated tap would add another
 * charge.
 */
@Composable
private fun generateConfirmButton(
  scope: CoroutineScope,
  api: DashApi,
  id: String?,
  flag: Boolean,
  mode: MutableState<String>,
  busy: MutableState<Boolean>,
  message: MutableState<String>,
  summary: MutableState<String>,
  discussion: MutableState<String>,
  waiting: MutableState<Boolean>,
  baseline: MutableState<Int>,
  notice: MutableState<String?>,
  updatedAt: MutableState<String>,
  estimate: MutableState<JSONObject?>,
) = TextButton(
  onClick = remember(scope, api, id, flag) {
    {
      // The states are read by value at click time, so the handler is rebuilt only when scope,
      // api, id or flag change.
      runGenerate(
        scope, mode, busy, api, id, flag, message, summary, discussion,
        waiting, baseline, notice, updatedAt, estimate,
      )
    }
  },
  enabled = !busy.value,
) { Text(if (busy.value) "Working…" else "Go ahead") }

/**
 * Clearing the mode leaves no generation selected. The button stays disabled while a request runs.
 */
@Composable
private fun generateDismissButton(
  mode: MutableState<String>,
  busy: MutableState<Boolean>,
) = TextButton(
  onClick = remember { { mode.value = "" } },
  enabled = !busy.value,
) { Text("Back") }

@Composable
private fun DeleteDialogBody(message: MutableState<String>) {
  Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
    Text(
      "The recording, the transcript, the summary and the cost breakdown " +
          "are deleted for good. This cannot be undone. You are still billed " +
          "for the meeting: the charge stays in your credit history."
    )
    Msg(message.value, false)
  }
}

@Composable
private fun deleteConfirmButton(
  scope: CoroutineScope,
  api: DashApi,
  id: String?,
  onDeleted: () -> Unit,
  busy: MutableState<Boolean>,
  message: MutableState<String>,
  confirm: MutableState<Boolean>,
) = TextButton(
  onClick = remember(scope, api, id, onDeleted) {
    {
      // Busy is set before the coroutine starts, so both buttons disable at once and a second tap
      // cannot launch another delete. An earlier message is cleared first.
      busy.value = true
      message.value = ""
      scope.launch {
        deleteMeeting(api, id, onDeleted, busy, confirm, message)
      }
    }
  },
  enabled = !busy.value,
) { Text(if (busy.value) "Deleting…" else "Delete") }

/**
 * Disabled while the delete is in flight, so the dialog cannot be left mid-request.
 */
@Composable
private fun deleteDismissButton(
  confirm: MutableState<Boolean>,
  busy: MutableState<Boolean>,
) = TextButton(
  onClick = remember { { confirm.value = false } },
  enabled = !busy.value,
) { Text("Back") }
