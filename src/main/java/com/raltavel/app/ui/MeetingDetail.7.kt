package com.raltavel.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import com.raltavel.app.data.MeetingFormat

/** Detail screen of one meeting: its Discussion, Transcript and Details. */
@Composable
fun MeetingScreen(nav: NavHostController, deviceId: String?, meetingId: String?) {
    val ctx = LocalContext.current
    val id = meetingId.orEmpty()
    val meetings = remember { mutableStateOf(Storage.loadMeetings(ctx)) }
    val meeting = meetings.value.find { it.id == id }

    // The texts the detail shows.
    val transcript = rememberSaveable { mutableStateOf<String?>(null) }
    val titleOverride = rememberSaveable { mutableStateOf<String?>(null) }
    val discussion = rememberSaveable { mutableStateOf<String?>(null) }

    // An unknown id shows only this message and returns before the JSON is loaded.
    if (meeting == null) {
        Screen("Details", showBack = true, onBack = { nav.popBackStack() }) {
            Text("Meeting not found.")
        }
        return
    }

    // Read once and kept across recompositions; it is only loaded after the meeting is found.
    val json = remember { Storage.loadMeetingJson(ctx, id) }
    // Only the exact value "true" locks; a missing key or any other value counts as unlocked.
    val locked = json.optString("locked") == "true"

    // Copy the transcript to the clipboard.
    val copied = rememberSaveable { mutableStateOf(false) }

    // State for the two rewrite actions (summary / discussion) and their confirmation.
    val error = rememberSaveable { mutableStateOf<String?>(null) }
    val resultText = rememberSaveable { mutableStateOf<String?>(null) }
    val busy = rememberSaveable { mutableStateOf(false) }
    val pendingAction = rememberSaveable { mutableStateOf<String?>(null) }

    Screen("Details", showBack = true, onBack = { nav.popBackStack() }) {
        Card(vCol) {
            // The raw transcript rewritten as a Discussion, shown paragraph by paragraph.
            Text("Discussion", style = MaterialTheme.typography.titleMedium)
            Muted("The raw transcript rewritten so that it reads clearly.")
            val discussionText = discussion.value
            if (discussionText != null) {
                // Paragraphs split on two or more newlines, so a single newline stays inside one
                // paragraph. For example, "A\n\n\nB" gives "A" and "B". Blank pieces are dropped
                // and each one is trimmed.
                discussionText.split(Regex("\n{2,}"))
                    .filter { it.isNotBlank() }
                    .forEach { paragraph ->
                        Text(paragraph.trim(), style = MaterialTheme.typography.bodyMedium)
                    }
            } else if (locked && json.optBoolean("discussionAvailable")) {
                Muted("Secured data hidden. Unlock with your private key to read the Discussion.")
            } else {
                Muted("No Discussion yet. Rewrite the raw transcript to make it (billed like any other call, see the cost).")
            }
            // Rewriting is offered only for meetings in state "CLOSED".
            if (meeting.state == "CLOSED") {
                SecondaryButton(
                    if (discussionText != null) "Rewrite raw transcript again" else "Rewrite raw transcript",
                    onClick = {
                        askGenerate(
                            locked, resultText, error, busy, transcript, discussion,
                            "discussion"
                        )
                    }
                )
            }
        }

        Card(vCol) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Transcript", style = MaterialTheme.typography.titleMedium)
                // Offer Copy only when there is a transcript to copy.
                val real = transcript.value?.takeIf { it.isNotEmpty() }
                if (real != null) {
                    TextButton(onClick = {
                        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        cm.setPrimaryClip(ClipData.newPlainText("transcript", real))
                        copied.value = true
                    }) {
                        // Stays "Copied" after the first copy, because the flag is saved and never
                        // reset here.
                        Text(if (copied.value) "Copied" else "Copy")
                    }
                }
            }
            when {
                // An empty transcript falls through to the locked or status message, as does null.
                !transcript.value.isNullOrEmpty() -> Text(
                    transcript.value!!,
                    style = MaterialTheme.typography.bodyMedium
                )
                locked -> Muted("Secured data hidden. Unlock with your private key to read the transcript.")
                else -> Muted(
                    "There is no transcript yet (${MeetingFormat.status(
                        meeting.state,
                        meeting.category,
                        meeting.secured,
                        meeting.lastSeenMs
                    ).lowercase()}).")
            }
        }

        Card(vCol) {
            Text("Details", style = MaterialTheme.typography.titleMedium)
            val fileTitle = titleOverride.value
            // A missing summary object or title gives an empty string, which falls through to the
            // next source.
            val titleFromJson = json.optJSONObject("summary")?.optString("title").orEmpty()
            // Title precedence: the override, then summary.title from the JSON, then the subject,
            // then the kind.
            val title = when {
                fileTitle != null -> fileTitle
                titleFromJson.isNotEmpty() -> titleFromJson
                meeting.subject.isNotEmpty() -> meeting.subject
                else -> MeetingFormat.kind(meeting)
            }
            FactRow("Title", title)
            FactRow("Date and time", MeetingFormat.whenText(meeting.startedAt))
            FactRow("Type", MeetingFormat.kind(meeting))
            FactRow(
                "Phone / Email",
                if (meeting.contact.isEmpty()) {
                    "Hidden number"
                } else {
                    meeting.contact
                }
            )
            FactRow("First name", meeting.firstName)
            FactRow("Last name", meeting.lastName)
            FactRow("Length", MeetingFormat.length(meeting.durationSeconds))
            FactRow(
                "Status",
                MeetingFormat.status(
                    meeting.state,
                    meeting.category,
                    meeting.secured || locked,
                    meeting.lastSeenMs
                )
            )
            // Stored size in pieces, shown only when there are any.
            if (meeting.pieces > 0) {
                val saved = MeetingFormat.piecesSaved(meeting.pieces)
                FactRow("Pieces saved", "$saved (1 piece = 60 KB)")
            }
            // A missing or empty language shows "-".
            FactRow("Language", json.optString("language").ifEmpty { "-" })
            FactRow("Meeting id", meeting.id)
        }
    }

    // Confirmation before a paid action; needs your OK.
    if (pendingAction.value != null) {
        // This is non-null because of the check just above.
        val kindConfirm = pendingAction.value!!
        // Keyed on locked and the kind, so the callback is rebuilt when either changes.
        val onGenerateP: () -> Unit = remember(locked, kindConfirm) {
            {
                askGenerate(
                    locked, resultText, error, busy, transcript, discussion,
                    kindConfirm
                )
                // Clearing the pending action closes the dialog once the action has started.
                pendingAction.value = null
            }
        }
        // Dismissing only clears the pending action, so nothing is generated.
        val onPendingDismiss: () -> Unit = remember { { pendingAction.value = null } }
        val confirmText: @Composable () -> Unit = remember(pendingAction.value) {
            {
                val confirmKind = pendingAction.value
                // Any kind other than "summary" asks about the rewrite.
                val question = if (confirmKind == "summary") {
                    "Generate the summary again?"
                } else {
                    "Rewrite the raw transcript?"
                }
                Text(question)
            }
        }
        AlertDialog(
            onDismissRequest = onPendingDismiss,
            confirmButton = {
                PrimaryButton("Generate", onClick = onGenerateP)
            },
            title = { Text("Confirmation") },
            text = confirmText
        )
    }
}
