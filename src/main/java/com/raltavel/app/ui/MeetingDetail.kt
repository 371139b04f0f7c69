package com.raltavel.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.raltavel.app.AppGraph
import com.raltavel.app.MainActivity
import com.raltavel.app.data.DashApi
import com.raltavel.app.data.Meeting
import com.raltavel.app.data.MeetingFormat
import com.raltavel.app.data.Vault
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Unknown extensions, such as "ts", are saved as a generic byte stream.
 */
private fun mimeOf(ext: String): String = when (ext) {
    "pdf" -> "application/pdf"
    "m4a" -> "audio/mp4"
    "mp3" -> "audio/mpeg"
    "mp4" -> "video/mp4"
    "webm" -> "video/webm"
    else -> "application/octet-stream"
}

/**
 * One meeting: its player, downloads, notes, transcript, costs and the
 * dialogs that act on it. An encrypted record is opened on this phone.
 */
@Composable
fun MeetingScreen(graph: AppGraph, id: String, onBack: () -> Unit) {
    val api = graph.dashApi
    val vault = graph.vault
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    val unlocked by vault.unlocked.collectAsState()
    val keptState = vault.keptHere.collectAsState()
    val kept by keptState
    val needsPassphrase by vault.needsPassphrase.collectAsState()
    // Falls back to the last email when no one is signed in, so a kept copy can still be found.
    val user = graph.prefs.signedInAs.ifEmpty { graph.prefs.lastEmail }

    // Same test as the Encrypted card uses. It decides whether buttons read "Unlock to …" or go
    // straight on.
    val canOpenHere = unlocked || (kept && !needsPassphrase)

    val detailState = remember { mutableStateOf<JSONObject?>(null) }
    var detail by detailState
    var loaded by remember { mutableStateOf(false) }
    val notesTextState = remember { mutableStateOf<String?>(null) }
    var notesText by notesTextState
    val localSummaryState = remember { mutableStateOf<JSONObject?>(null) }
    var localSummary by localSummaryState
    val localTranscriptState = remember { mutableStateOf<String?>(null) }
    var localTranscript by localTranscriptState
    val localTitleState = remember { mutableStateOf<String?>(null) }
    var localTitle by localTitleState
    val unlockOpenState = remember { mutableStateOf(false) }
    var unlockOpen by unlockOpenState
    // Empty means no download is running; otherwise it holds "pdf" or "recording". While it is
    // set, both download buttons ignore clicks.
    val downloadingState = remember { mutableStateOf("") }
    var downloading by downloadingState
    val messageState = remember { mutableStateOf("") }
    var message by messageState
    var showTranscript by remember { mutableStateOf(false) }
    // what to carry on with once the unlock dialog succeeds
    val afterUnlockState = remember { mutableStateOf("") }
    var afterUnlock by afterUnlockState
    // which file the save dialog is picking a place for
    val savingState = remember { mutableStateOf("") }
    var saving by savingState
    // audio and video open the same one player
    val playingState = remember { mutableStateOf(false) }
    var playing by playingState
    val confirmDeleteState = remember { mutableStateOf(false) }
    var confirmDelete by confirmDeleteState
    val localDiscussionMinutesState = remember { mutableStateOf<String?>(null) }
    var localDiscussionMinutes by localDiscussionMinutesState
    // Empty means the redo dialog is closed; otherwise it holds "notes" or "discussion", the part
    // to make again.
    val redoState = remember { mutableStateOf("") }
    var redo by redoState
    val redoingState = remember { mutableStateOf(false) }
    var redoing by redoingState
    val redoMsgState = remember { mutableStateOf("") }
    var redoMsg by redoMsgState
    val emailingState = remember { mutableStateOf(false) }
    var emailing by emailingState
    val emailMsgState = remember { mutableStateOf("") }
    var emailMsg by emailMsgState
    val deletingState = remember { mutableStateOf(false) }
    var deleting by deletingState
    val deleteMsgState = remember { mutableStateOf("") }
    var deleteMsg by deleteMsgState
    val quizState = remember { mutableStateOf(false) }
    var quiz by quizState

    // True when the vault is unlocked, or opens the copy this phone keeps for the signed-in
    // account, if there is one.
    suspend fun openKept(): Boolean = openKept(vault, keptState, user)

    // Decrypts the record on this phone and fills in what it holds.
    // A record that will not decrypt leaves every field as it was.
    suspend fun decryptHere(): Boolean = meetingScreenDecryptHere(
        api, id, detailState, localDiscussionMinutesState, vault,
        notesTextState, localTitleState, localSummaryState, localTranscriptState,
    )

    BackHandler(onBack = onBack)

    val encrypted = detail?.optBoolean("encrypted") == true
    // Taken as "mp3" when the meeting gives no extension.
    val audioExt = detail?.optString("audioExt")?.ifEmpty { null } ?: "mp3"

    // Polls while the meeting is still being worked on.
    LaunchedEffect(id) {
        while (true) {
            val m = api.meeting(id)
            detail = m
            loaded = true
            if (m != null) {
                // Notes are replaced only by non-empty server text, so notes decrypted here are
                // not wiped by a later poll. Transcript and discussion are replaced whenever the
                // field is not null, even when it is empty.
                if (!m.isNull("notes") && m.optString("notes").isNotEmpty()) notesText = m.optString("notes")
                val s = m.optJSONObject("summary")
                if (s != null) {
                    localSummary = s
                    localTitle = s.optString("title").ifEmpty { null }
                }
                if (!m.isNull("transcript")) localTranscript = m.optString("transcript")
                if (!m.isNull("discussion")) localDiscussionMinutes = m.optString("discussion")

                // the server cannot read an encrypted record, so it is opened here
                if (m.optBoolean("encrypted") && m.isNull("summary")) {
                    if (openKept()) {
                        if (!decryptHere()) vault.lock()
                    }
                }
            }
            // Polling stops on any state outside this set, including when the meeting could not be
            // fetched (null gives ""), so a finished or failed meeting is fetched only once. While
            // it is being worked on, it is fetched every 5 seconds.
            if ((m?.optString("state") ?: "") !in setOf("CALLING", "RECORDED", "TRANSCRIBING", "TRANSCRIBED", "SUMMARIZED")) {
                break
            }
            delay(5000)
        }
    }

    val saveFile = rememberLauncherForActivityResult(CreateFile()) { uri ->
        val what = saving
        saving = ""
        if (uri == null) {
            downloading = ""
        } else {
            // An encrypted record's file comes back sealed and is opened on this phone as it is
            // written.
            scope.launch { saveMeetingFile(encrypted, context, uri, api, what, id, vault, downloadingState, messageState) }
        }
    }

    fun startPlay() {
        if (!encrypted) {
            playing = true
            return
        }
        message = ""
        scope.launch {
            if (openKept() && decryptHere()) {
                playing = true
            } else {
                afterUnlock = "play"
                unlockOpen = true
            }
        }
    }

    fun startDownload(kind: String) {
        // Anything other than "pdf" is the recording, saved with the meeting's own extension.
        val ext = if (kind == "pdf") "pdf" else audioExt
        message = ""
        scope.launch {
            // For an encrypted record, the vault must be unlocked or the kept copy must open, and
            // the record must decrypt, before the picker is shown. Otherwise the unlock dialog
            // opens and the download resumes after it.
            if (!encrypted || (openKept() && decryptHere())) {
                saving = kind
                downloading = kind
                // `saving` is set before the picker opens so the result callback knows which file
                // to fetch. The name is e.g. "meeting.pdf" or "meeting.mp3".
                saveFile.launch("meeting.$ext" to mimeOf(ext))
            } else {
                afterUnlock = kind
                unlockOpen = true
            }
        }
    }

    // Ignores taps while a send is running, so one tap sends one email. An encrypted meeting
    // whose text is not held here asks for the key first.
    fun emailAgain() = emailAgain(
        encrypted, scope, emailingState, notesTextState, localTranscriptState, messageState,
        unlockOpenState, emailMsgState, api, id, localDiscussionMinutesState, detailState,
    )

    fun startQuiz() {
        // A transcript already held here is enough to start, so no unlock is asked for.
        if (!encrypted || localTranscript != null) {
            quiz = true
            return
        }
        scope.launch {
            if (openKept() && decryptHere()) {
                quiz = true
            } else {
                afterUnlock = "quiz"
                unlockOpen = true
            }
        }
    }

    val mediaType = detail?.optJSONObject("cost")?.optString("mediaType")
    // The cost's mediaType wins when it is present. Otherwise the extension decides, e.g. "mp4" or
    // "ts" means video and "m4a" means audio.
    val isVideo = if (!mediaType.isNullOrEmpty()) mediaType == "video" else audioExt == "ts" || audioExt == "mp4"

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // While the player is open, this button closes the player instead of leaving the screen.
        TextButton(onClick = { if (playing) playing = false else onBack() }) {
            Text(if (playing) "‹ Back to the meeting" else "‹ All meetings")
        }

        val d = detail
        if (playing) {
            PlayerPanel(graph, id, encrypted, audioExt, isVideo) { playing = false }
        } else if (!loaded) {
            SkeletonCards(2)
        } else if (d == null) {
            Muted("This meeting could not be found.")
        } else {
            val m = api.meetingOf(d)
            Column(
                modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                val summary = d.optJSONObject("summary")
                // The title comes from the first of these that is present: the decrypted title,
                // the server's summary title, the subject, then the meeting kind.
                Text(
                    localTitle ?: summary?.optString("title")?.ifEmpty { null }
                        ?: m.subject.ifEmpty { MeetingFormat.kind(m) },
                    style = MaterialTheme.typography.headlineMedium
                )
                Text(
                    MeetingFormat.whenText(m.startedAt) + "  ·  " + MeetingFormat.kind(m) +
                            "  ·  " + MeetingFormat.length(m.durationSeconds),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
                Pill(
                    MeetingFormat.status(m.state, m.category, m.secured || encrypted, m.lastSeenMs),
                    MaterialTheme.colorScheme.primary
                )
            }

            if (d.optBoolean("pdfAvailable") || d.optBoolean("audioAvailable")) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    if (d.optBoolean("audioAvailable")) {
                        PrimaryButton(
                            text = when {
                                encrypted && !canOpenHere -> if (isVideo) "Unlock to watch" else "Unlock to listen"
                                else -> if (isVideo) "Watch" else "Listen"
                            },
                            onClick = { startPlay() }
                        )
                    }
                    Eyebrow("Download")
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        if (d.optBoolean("pdfAvailable")) {
                            SecondaryButton(
                                text = if (downloading == "pdf") "Preparing…" else "PDF",
                                modifier = Modifier.weight(1f),
                                onClick = {
                                    if (downloading.isEmpty()) startDownload("pdf")
                                }
                            )
                        }
                        if (d.optBoolean("audioAvailable")) {
                            SecondaryButton(
                                text = when {
                                    downloading == "recording" -> "Preparing…"
                                    isVideo -> "Video"
                                    else -> "Audio"
                                },
                                modifier = Modifier.weight(1f),
                                onClick = {
                                    if (downloading.isEmpty()) startDownload("recording")
                                }
                            )
                        }
                    }
                    // re-send the notes of a finished meeting
                    if (m.state == "CLOSED" && notesText != null) {
                        SecondaryButton(
                            text = if (emailing) "Sending…" else "Email",
                            onClick = { emailAgain() }
                        )
                    }
                    if (emailMsg.isNotEmpty()) Muted(emailMsg)
                    Msg(message)
                }
            }

            if (encrypted) {
                SectionCard {
                    Text("Encrypted", style = MaterialTheme.typography.titleMedium)
                    if (unlocked || (kept && !needsPassphrase)) {
                        Muted("Unlocked on this phone.")
                        SecondaryButton("Lock", onClick = {
                            scope.launch {
                                // The vault is locked first, then the decrypted text is dropped,
                                // and the meeting is fetched again so the view shows only what the
                                // server sends.
                                vault.lock()
                                notesText = null
                                localSummary = null
                                localTranscript = null
                                localTitle = null
                                localDiscussionMinutes = null
                                detail = api.meeting(id)
                            }
                        })
                    } else {
                        Muted("Unlock to read the notes and transcript here.")
                        PrimaryButton("Unlock", onClick = { afterUnlock = ""; unlockOpen = true })
                    }
                }
            }

            if (m.state == "CLOSED") {
                SectionCard {
                    Text("Test yourself", style = MaterialTheme.typography.titleMedium)
                    Muted("A teacher asks you 10 questions about what was read, by voice. Pass with 80% or more.")
                    PrimaryButton("Test yourself", onClick = { startQuiz() })
                }
            }

            SectionCard {
                Text("Notes", style = MaterialTheme.typography.titleMedium)
                val n = notesText
                val l = localSummary
                when {
                    n != null -> Text(n)
                    // Used when there is no plain notes text: the summary is shown as titled
                    // parts.
                    l != null -> MeetingFormat.legacyParts(l).forEach { p ->
                        Text(p.first, style = MaterialTheme.typography.titleSmall)
                        Text(p.second)
                    }
                    encrypted -> PrimaryButton("Unlock to read", onClick = { afterUnlock = ""; unlockOpen = true })
                    else -> Muted("No notes yet.")
                }
                if (m.state == "CLOSED" && localTranscript != null) {
                    SecondaryButton("Write the notes again", onClick = { redoMsg = ""; redo = "summary" })
                }
            }

            // The card is shown for every closed meeting, and earlier whenever there is discussion
            // to show or to unlock.
            if (m.state == "CLOSED" || localDiscussionMinutes != null || d.optBoolean("discussionAvailable")) {
                SectionCard {
                    Text("Discussion", style = MaterialTheme.typography.titleMedium)
                    val disc = localDiscussionMinutes
                    when {
                        disc != null -> Text(disc)
                        encrypted && d.optBoolean("discussionAvailable") ->
                            PrimaryButton("Unlock to read", onClick = { afterUnlock = ""; unlockOpen = true })
                        else -> Muted("No discussion yet.")
                    }
                    if (m.state == "CLOSED" && localTranscript != null) {
                        SecondaryButton("Write the discussion again", onClick = { redoMsg = ""; redo = "discussion" })
                    }
                }
            }

            SectionCard {
                Text("Transcript", style = MaterialTheme.typography.titleMedium)
                val t = localTranscript
                if (t == null) {
                    Muted(
                        when {
                            encrypted -> "Unlock to read the transcript here."
                            m.state == "CLOSED" -> "No transcript."
                            else -> "Not transcribed yet."
                        }
                    )
                } else {
                    if (showTranscript) Text(t)
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        TextButton(onClick = { showTranscript = !showTranscript }) {
                            Text(if (showTranscript) "Hide" else "Show")
                        }
                        TextButton(onClick = {
                            context.getSystemService(ClipboardManager::class.java)
                                ?.setPrimaryClip(ClipData.newPlainText("Transcript", t))
                        }) { Text("Copy") }
                    }
                }
            }

            SectionCard {
                Text("About", style = MaterialTheme.typography.titleMedium)
                Muted(localTitle ?: m.subject.ifEmpty { MeetingFormat.kind(m) })
                Muted(if (encrypted) "Encrypted." else "Not encrypted.")
            }

            CostCard(d, m)

            // how the job got through each stage, in order
            val lifecycle = d.optJSONArray("lifecycle")
                ?.takeIf { it.length() > 0 }
                ?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } }
            if (lifecycle != null) {
                LifecycleCard(lifecycle.map {
                    LifecycleStage(
                        it.optString("label"),
                        if (it.isNull("start")) null else it.optLong("start"),
                        if (it.isNull("end")) null else it.optLong("end")
                    )
                })
            }

            // Deleting is offered in these states only. It is not offered while transcribing,
            // transcribed or summarized.
            if (m.state in setOf("CLOSED", "FAILED", "ABANDONED") || m.state in setOf("CALLING", "RECORDED")) {
                SectionCard {
                    Text("Delete this meeting", style = MaterialTheme.typography.titleMedium)
                    Muted("Deletes the recording, transcript, summary and cost breakdown for good. " +
                        "You are still billed for it: the charge stays in your credit history, " +
                        "with the facts it was billed from.")
                    SecondaryButton("Delete this meeting", onClick = {
                        deleteMsg = ""; confirmDelete = true
                    })
                }
            }
        }

        Spacer(Modifier.height(16.dp))
    }

    if (redo.isNotEmpty()) {
        AlertDialog(
            onDismissRequest = { if (!redoing) redo = "" },
            confirmButton = {
                PrimaryButton(
                    text = if (redoing) "Working…" else "Go ahead",
                    onClick = {
                        // An encrypted record sends the transcript held here, since the server
                        // cannot read its own copy. The dialog is closed only on success; on
                        // failure it stays open with the error.
                        runGenerate(
                            scope, redoState, redoingState, api, id, encrypted, localTranscriptState, redoMsgState,
                            emailMsgState, detailState, notesTextState, localSummaryState, localTitleState,
                            localDiscussionMinutesState,
                        )
                    }
                )
            },
            dismissButton = { TextButton(onClick = { redo = "" }, enabled = !redoing) { Text("Cancel") } },
            title = { Text(if (redo == "summary") "Write the notes again?" else "Write the discussion again?") },
            text = {
                Column {
                    Text("They are made again from the transcript.")
                    Msg(redoMsg)
                }
            }
        )
    }

    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { if (!deleting) confirmDelete = false },
            title = { Text("Delete this meeting?") },
            text = { Column {
                Text("The recording and everything made from it are removed from our servers and cannot be recovered even if you change your mind.")
                Text("You are still charged for this meeting: the storage already used stays on your statement, " +
                        "and the cost breakdown shown here settles to your credits.",
                     color = MaterialTheme.colorScheme.onSurfaceVariant)
                Msg(deleteMsg)
            } },
            confirmButton = {
                PrimaryButton(
                    text = if (deleting) "Deleting…" else "Delete this meeting",
                    onClick = {
                        if (!deleting) {
                            deleting = true
                            deleteMsg = ""
                            // On success the screen is left. On any failure the meeting is kept and
                            // the dialog stays open with the message.
                            scope.launch { deleteMeetingAndGoBack(api, id, onBack, deletingState, confirmDeleteState, deleteMsgState) }
                        }
                    }
                )
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }, enabled = !deleting) { Text("Cancel") } }
        )
    }

    // The quiz is drawn from the transcript and the notes held here.
    if (quiz) {
        // Empty when no transcript is held here.
        val stem = localTranscript.orEmpty()
        val notes = notesText
            ?: localSummary?.let {
                MeetingFormat.legacyParts(it).joinToString("\n\n") { p -> "${p.first}: ${p.second}" }
            }
        QuizScreen(graph, stem, notes) { quiz = false }
    }

    if (unlockOpen) {
        UnlockDialog(
            graph = graph,
            onClose = { unlockOpen = false; afterUnlock = "" },
            onUnlocked = {
                unlockOpen = false
                // If the record still will not decrypt, the vault locks again and nothing is
                // carried on with.
                scope.launch {
                    runMeetingPendingAction(
                        vault, api, id, detailState, localDiscussionMinutesState, notesTextState, localTitleState,
                        localSummaryState, localTranscriptState, messageState, afterUnlockState, encrypted, scope,
                        downloadingState, keptState, user, unlockOpenState, playingState, quizState, audioExt, saveFile,
                        savingState,
                    )
                }
            }
        )
    }
}

/**
 * Returns false on any exception (network, decryption or JSON parsing) and true otherwise. Fields
 * assigned before a failure keep their new values.
 */
internal suspend fun meetingScreenDecryptHere(
    api: DashApi, id: String, meetingJson: MutableState<JSONObject?>,
    asIs: MutableState<String?>, vault: Vault,
    notes: MutableState<String?>, meetingTitle: MutableState<String?>,
    legacy: MutableState<JSONObject?>, transcript: MutableState<String?>
): Boolean {
    return try {
        val sumBytes = api.bytes("summary", id)
        val traBytes = api.bytes("transcript", id)
        // The discussion is fetched only when the meeting flags it as available and none is loaded
        // yet. A null meeting JSON counts as unavailable.
        val wantDiscussion = meetingJson.value?.optBoolean("discussionAvailable") == true && asIs.value == null
        // All downloads finish before any decryption starts, so a failed fetch leaves every field
        // unchanged.
        val diaBytes = if (wantDiscussion) api.bytes("discussion", id) else null
        // Decryption and parsing run on the Default dispatcher, off the caller's context.
        withContext(Dispatchers.Default) {
            // A null blob skips its branch and leaves the matching field as it was.
            sumBytes?.let {
                val sum = vault.text(it)
                // A summary is either Markdown starting with a "# " title line or a legacy JSON object.
                if (sum.startsWith("# ")) {
                    notes.value = sum
                    // The title ends at the first newline, or at the end of the text when there is
                    // only one line. For example, "# Weekly sync\nbody" gives the title "Weekly
                    // sync".
                    val firstLine = sum.indexOf('\n').let { i -> if (i < 0) sum.length else i }
                    meetingTitle.value = sum.substring(2, firstLine).trim()
                    // Markdown and legacy JSON exclude each other, so the legacy object is
                    // cleared.
                    legacy.value = null
                } else {
                    // A summary that is neither Markdown nor valid JSON throws here and makes the
                    // function return false.
                    val parsed = JSONObject(sum)
                    legacy.value = parsed
                    // A missing or empty title is stored as null.
                    meetingTitle.value = parsed.optString("title").takeIf { t -> t.isNotEmpty() }
                }
            }
            traBytes?.let { transcript.value = vault.text(it) }
            diaBytes?.let { asIs.value = vault.text(it) }
        }
        true
    } catch (e: Exception) { false }
}

// Reopen the page using the key we already hold, when needed.
//
// Without the keep-open choice nothing happens. The restore itself
// runs on the default dispatcher.
//
// Parameters:
// - vault   : The Vault singleton.
// - keepOpen: The keep-open choice.
// - who     : Passed on to the vault restore.
// Returns true when the page is now open.
private suspend fun openKept(vault: Vault, keepOpen: State<Boolean>, who: String): Boolean {
    // An already unlocked vault counts as open even when keep-open is off.
    if (vault.unlocked.value) return true
    if (!keepOpen.value) return false
    // Only a restore that ends in Vault.Restore.Unlocked counts as open. Any other outcome returns
    // false. The restore runs on the default dispatcher so it stays off the caller's thread.
    return withContext(Dispatchers.Default) { vault.restore(who) } == Vault.Restore.Unlocked
}

// Save the file after the person chose a place.
//
// A missing choice or an empty file name means nothing is saved, and
// the save error is cleared instead.
//
// Parameters:
// - scope               : The coroutine scope.
// - pendingName         : The suggested file name that was offered.
// - saveError           : Error message state.
// - keepOpen            : Whether the vault page may stay open.
// - context             : The content resolver's host context.
// - api                 : The API client.
// - id                  : The meeting id.
// - vault               : The Vault singleton.
// - message             : Where to show outcome messages.
// - pickedTree          : The URI the person chose, or null.
private fun onPickedUri(
    scope: CoroutineScope,
    pendingName: MutableState<String>,
    saveError: MutableState<String>,
    keepOpen: Boolean,
    context: Context,
    api: DashApi,
    id: String,
    vault: Vault,
    message: MutableState<String>,
    pickedTree: Uri?,
) {
    // The name is read here, before the launch, so the coroutine uses the name that was offered
    // with this picker.
    val name = pendingName.value
    // A cancelled picker or an empty suggested name clears any earlier save error and saves
    // nothing.
    if (pickedTree == null || name.isEmpty()) { saveError.value = ""; return }
    scope.launch {
        saveMeetingFile(keepOpen, context, pickedTree, api, name, id, vault, saveError, message)
    }
}

// Map one stable rewrite-failure tag to its plain-language explanation.
//
// Parameters:
// - code: The stable error tag from the server.
// Returns the plain-language message for that tag.
private fun genMessage(code: String): String {
    // Any tag not listed here falls back to the generic retry message.
    return when (code) {
        "not_stored" -> "The result could not be saved. Try again."
        "provider_failed" -> "The model could not answer. Nothing was charged. Try again."
        "too_long" -> "This meeting is too long to rewrite."
        "no_credit" -> "Your credit is used up. Add credit first."
        "not_finished" -> "The meeting is not finished yet."
        "too_many" -> "Please wait a moment before asking again."
        "no_key" -> "No encryption key is saved for your account."
        "not_available" -> "This is not available right now. Try again later."
        "transcript_needed" -> "Open the meeting with your private key first."
        "timeout" -> "It took too long. Nothing was charged. Try again."
        else -> "It could not be done. Try again."
    }
}

// Ask for a rewrite of the given kind.
//
// When the account is encrypted and no transcript is held, the
// confirm dialog for opening it is raised instead. Otherwise the
// rewrite kind is set so it can be confirmed.
//
// Parameters:
// - encrypted      : Whether the account is encrypted end-to-end.
// - transcript     : The plaintext transcript, or null when nothing is held.
// - askError       : Error message for the open prompt; cleared here.
// - confirmOpen    : Raises the confirm dialog.
// - genErr         : Inline error for rewrite failures.
// - pendingKind    : The rewrite kind awaiting confirmation.
// - kind           : The kind the person asked for.
private fun askGenerate(
    encrypted: Boolean,
    transcript: MutableState<String?>,
    askError: MutableState<String>,
    confirmOpen: MutableState<Boolean>,
    genErr: MutableState<String>,
    pendingKind: MutableState<String>, kind: String,
) {
    // The transcript check applies only to encrypted accounts. Other accounts go straight to
    // confirmation.
    if (encrypted && transcript.value == null) {
        askError.value = ""
        confirmOpen.value = true
        return
    }
    genErr.value = ""
    pendingKind.value = kind
}

// Run a summary or discussion rewrite on the server.
//
// For an encrypted account the held transcript is sent along. A
// failure is shown in plain language. After a success the meeting is
// refetched so the saved result shows at once, and the result is
// applied to local state.
//
// Parameters:
// - scope    : The scope that runs the call.
// - pending  : Which rewrite the person asked for; cleared after a success.
// - release  : The generating flag.
// - api      : The API client.
// - id       : The meeting id.
// - encrypted: Whether the account is encrypted end-to-end.
// - plainNew : The held transcript, or null.
// - genErr   : Inline failure message for the rewrite row.
// - emailMsg : The email outcome message; cleared after a success.
// - detail   : Receives the refreshed detail.
// - notes    : The shown notes; set from a fresh summary only.
// - legacy   : Cleared so a legacy note stops showing.
// - title    : Set from the first line of a fresh summary.
// - discussion: Set from a fresh discussion.
private fun runGenerate(
    scope: CoroutineScope,
    pending: MutableState<String>,
    release: MutableState<Boolean>,
    api: DashApi,
    id: String,
    encrypted: Boolean,
    plainNew: MutableState<String?>,
    genErr: MutableState<String>,
    emailMsg: MutableState<String>,
    detail: MutableState<JSONObject?>,
    notes: MutableState<String?>,
    legacy: MutableState<JSONObject?>,
    title: MutableState<String?>,
    discussion: MutableState<String?>,
) {
    val kind = pending.value
    // Nothing runs unless a kind is pending. Nothing runs while the generating flag is already
    // set.
    if (kind.isEmpty() || release.value) return
    scope.launch {
        release.value = true
        genErr.value = ""
        // An encrypted account always sends a transcript, "" when none is held. Other accounts
        // send null.
        val t = if (encrypted) plainNew.value ?: "" else null
        val (result, err) = api.generate(id, kind, t)
        // After a failure the pending kind stays set, so the same rewrite can be confirmed again.
        if (err.isNotEmpty()) {
            release.value = false
            genErr.value = genMessage(err)
            return@launch
        }
        // The generating flag is cleared only after the refetch returns, so it stays set during
        // the refetch.
        val fresh = api.meeting(id); release.value = false; pending.value = ""
        emailMsg.value = ""
        // A failed refetch (null) keeps the old detail. The local fields below are still updated
        // from the result.
        if (fresh != null) detail.value = fresh
        if (kind == "summary") {
            notes.value = result; legacy.value = null
            val first = result.lineSequence().firstOrNull()
            // For example, "# Weekly sync\nAgenda…" gives the title "Weekly sync". A blank or
            // missing first line gives a null title.
            title.value = first?.removePrefix("# ")?.trim()?.takeIf { it.isNotEmpty() }
        } else {
            discussion.value = result
        }
    }
}

// Send the notes, discussion, and transcript by email again.
//
// Always needs notes. For an encrypted account without notes or a
// held transcript, the open prompt is raised instead. The person gets
// a plain-language result and, on success, the refreshed detail.
//
// Parameters:
// - encrypted : Whether the account is encrypted end-to-end.
// - scope     : The scope that runs the call.
// - emailing  : Set while this run is in progress.
// - notes     : The shown notes; required.
// - transcript: The opened transcript, or null when nothing is held.
// - askError  : Error message for the open prompt; cleared here.
// - confirmOpen: Raises the open prompt.
// - emailMsg  : Inline plain-language outcome.
// - api       : The API client.
// - id        : The meeting id.
// - discussion: The shown discussion.
// - detail    : Receives the refreshed detail.
private fun emailAgain(
    encrypted: Boolean,
    scope: CoroutineScope,
    emailing: MutableState<Boolean>,
    notes: MutableState<String?>,
    transcript: MutableState<String?>,
    askError: MutableState<String>,
    confirmOpen: MutableState<Boolean>,
    emailMsg: MutableState<String>,
    api: DashApi,
    id: String,
    discussion: MutableState<String?>,
    detail: MutableState<JSONObject?>,
) {
    if (emailing.value) return
    // An encrypted account with no notes or no transcript in hand must prompt first.
    if (encrypted && (notes.value == null || transcript.value == null)) {
        askError.value = ""; confirmOpen.value = true; return
    }
    // This point is reached only by accounts that are not encrypted and have no notes.
    if (notes.value == null) { emailMsg.value = "Only notes in the current format can be emailed again."; return }
    scope.launch {
        emailing.value = true; emailMsg.value = ""
        // A missing discussion or transcript is sent as "". For an encrypted account the
        // transcript was checked non-null above.
        val err = api.emailAgain(id, notes.value ?: "", discussion.value ?: "", transcript.value ?: "")
        emailing.value = false
        emailMsg.value =
            if (err.isEmpty()) "Sent to your email (and your copy addresses)."
            else if (err == "too_many") "Please wait a little before sending again."
            else "The email could not be sent. Try again."
        // The detail is refetched only after a send that returned no error. A null refetch keeps
        // the old detail.
        if (err.isNotEmpty()) return@launch
        // Refresh the detail after a successful send.
        api.meeting(id)?.let { detail.value = it }
    }
}

fun startDownload(
    encrypted: Boolean, vault: Vault, scope: CoroutineScope, id: String, ext: String,
    saveLauncher: ManagedActivityResultLauncher<Pair<String, String>, Uri?>,
    downloading: MutableState<String>, downloadError: MutableState<String>,
    kept: State<Boolean>, who: String, api: DashApi,
    detail: MutableState<JSONObject?>, discussion: MutableState<String?>, notes: MutableState<String?>,
    title: MutableState<String?>, legacy: MutableState<JSONObject?>, transcript: MutableState<String?>,
    pending: MutableState<String>, unlockOpen: MutableState<Boolean>, saveKind: MutableState<String>,
    kind: String,
) {
    // A non-empty value means a save is already underway, so repeated taps are ignored until it is
    // cleared.
    if (downloading.value.isNotEmpty()) return
    downloadError.value = ""
    if (encrypted && !vault.unlocked.value) {
        // Locked vault: open the kept key and decrypt first, then retry; otherwise ask for the PIN.
        scope.launch {
            if (!openKept(vault, kept, who)) {
                // The vault is locked again before the PIN prompt, so the prompt always starts
                // from a locked state.
                vault.lock()
                // Holds the requested kind so the same download can be resumed after the PIN is
                // entered.
                pending.value = kind
                unlockOpen.value = true
                return@launch
            }
            if (meetingScreenDecryptHere(api, id, detail, discussion, vault, notes, title, legacy, transcript)) {
                // The retry runs the same checks, so the save only starts once the vault reports
                // unlocked.
                startDownload(
                    encrypted, vault, scope, id, ext, saveLauncher, downloading, downloadError, kept, who,
                    api, detail, discussion, notes, title, legacy, transcript, pending, unlockOpen,
                    saveKind, kind,
                )
            } else {
                vault.lock()
                pending.value = kind
                unlockOpen.value = true
            }
        }
        return
    }
    // Set before launching so the gate above blocks a second save. saveKind tells the result which
    // kind it belongs to.
    downloading.value = kind
    saveKind.value = kind
    // For example, id "ab12345678cdef" with ext "m4a" gives "meetingapp.example-ab78cdef.m4a".
    // Kind "pdf" forces the pdf extension and MIME type whatever ext is.
    saveLauncher.launch(
        ("meetingapp.example-" + id.take(2) + id.takeLast(6) + "." + (if (kind == "pdf") "pdf" else ext)) to
            mimeOf(if (kind != "pdf") ext else "pdf")
    )
}

fun startPlay(
    encrypted: Boolean, vault: Vault, scope: CoroutineScope,
    downloading: MutableState<String>, downloadError: MutableState<String>,
    kept: State<Boolean>, who: String, api: DashApi, id: String,
    detail: MutableState<JSONObject?>, discussion: MutableState<String?>, notes: MutableState<String?>,
    title: MutableState<String?>, legacy: MutableState<JSONObject?>, transcript: MutableState<String?>,
    pending: MutableState<String>, unlockOpen: MutableState<Boolean>, playOpen: MutableState<Boolean>,
) {
    // Playback is refused while a download is in progress.
    if (downloading.value.isNotEmpty()) return
    downloadError.value = ""
    if (encrypted && !vault.unlocked.value) {
        // Locked vault: open the kept key and decrypt first, then retry; otherwise ask for the PIN.
        scope.launch {
            if (!openKept(vault, kept, who)) {
                vault.lock()
                pending.value = "play"
                unlockOpen.value = true
                return@launch
            }
            if (meetingScreenDecryptHere(api, id, detail, discussion, vault, notes, title, legacy, transcript)) {
                startPlay(
                    encrypted, vault, scope, downloading, downloadError, kept, who, api, id, detail,
                    discussion, notes, title, legacy, transcript, pending, unlockOpen, playOpen,
                )
            } else {
                vault.lock()
                pending.value = "play"
                unlockOpen.value = true
            }
        }
        return
    }
    playOpen.value = true
}

/**
 * Start the quiz. When the meeting is encrypted and its transcript isn't
 * decrypted yet, open the kept key and decrypt on this phone first.
 */
internal fun startQuiz(
    encrypted: Boolean,
    scope: kotlinx.coroutines.CoroutineScope,
    transcript: MutableState<String?>,
    vault: Vault,
    keyKeptState: androidx.compose.runtime.State<Boolean>,
    who: String,
    api: DashApi,
    id: String,
    detail: MutableState<org.json.JSONObject?>,
    discussion: MutableState<String?>,
    notes: MutableState<String?>,
    title: MutableState<String?>,
    legacy: MutableState<org.json.JSONObject?>,
    pendingAction: MutableState<String>,
    unlockOpen: MutableState<Boolean>,
    quizOpen: MutableState<Boolean>,
) {
    if (encrypted && transcript.value == null) {
        scope.launch {
            val opened = openKept(vault, keyKeptState, who)
            if (opened) {
                // Decrypt on the phone, then start again with the transcript in place.
                val v = meetingScreenDecryptHere(api, id, detail, discussion, vault, notes, title, legacy, transcript)
                if (v) {
                    // If decryption succeeds, the quiz is started through the same checks again;
                    // if the transcript is still missing, the open-and-decrypt path runs once more.
                    startQuiz(encrypted, scope, transcript, vault, keyKeptState, who, api, id, detail, discussion, notes, title, legacy, pendingAction, unlockOpen, quizOpen)
                } else {
                    // A failed decrypt locks the vault and remembers the quiz as the pending
                    // action before asking for the key by hand.
                    vault.lock()
                    pendingAction.value = "quiz"
                    unlockOpen.value = true
                }
            } else {
                // Opening the kept key failed, so fall back to the manual unlock dialog with the
                // quiz still pending.
                vault.lock()
                pendingAction.value = "quiz"
                unlockOpen.value = true
            }
        }
    } else {
        quizOpen.value = true
    }
}

/**
 * Runs [action] unless the [dead] flag is set; in that case the flag is
 * cleared and this one click is dropped.
 */
private fun guardedClick(action: () -> Unit, dead: androidx.compose.runtime.MutableState<Boolean>) {
    // The flag swallows exactly one click and then clears itself, so the next click runs the
    // action.
    if (dead.value) {
        dead.value = false
    } else {
        action()
    }
}

/** Locked/kept/unlocked notice + the unlock button (encrypted meetings). */
@Composable
private fun encryptedNotice(
    vault: Vault,
    scope: kotlinx.coroutines.CoroutineScope,
    api: DashApi,
    id: String,
    unlocked: androidx.compose.runtime.State<Boolean>,
    keyKeptState: androidx.compose.runtime.State<Boolean>,
    passphrase: androidx.compose.runtime.State<Boolean>,
    pendingAction: androidx.compose.runtime.MutableState<String>,
    unlockOpen: androidx.compose.runtime.MutableState<Boolean>,
    detail: MutableState<org.json.JSONObject?>,
    transcript: MutableState<String?>,
    notes: MutableState<String?>,
    title: MutableState<String?>,
    legacy: MutableState<org.json.JSONObject?>,
) {
    Text("This meeting is encrypted", style = MaterialTheme.typography.titleMedium)
    Muted(
        when {
            // Order matters here: the kept-key case must be checked before plain unlocked, or its
            // message would never show.
            unlocked.value && keyKeptState.value ->
                "Opened with the key kept on this phone: nothing is decrypted on the server."
            unlocked.value ->
                "Unlocked on this phone only: nothing is decrypted on the server. Press Lock when you are done."
            else ->
                "Secured data hidden. The transcript, summary, key points, PDF and recording are stored only encrypted with your public key. Enter your private key to read them on this phone."
        },
    )
    when {
        // A kept key without a passphrase shows no button while locked.
        !unlocked.value && keyKeptState.value && !passphrase.value -> Unit
        !unlocked.value -> {
            // Manual unlock, also offered when the key is kept on this phone.
            val lbl = if (keyKeptState.value) "Enter my key passphrase" else "Unlock with my private key"
            // Clears any pending action, so this unlock resumes nothing.
            PrimaryButton(lbl) { pendingAction.value = ""; unlockOpen.value = true }
        }
        // Lock is offered only when unlocked without a kept key, and it refetches the detail after
        // locking.
        !keyKeptState.value -> SecondaryButton("Lock", onClick = {
            vault.lock(); scope.launch { loadMeetingDetail(api, id, detail, notes, legacy, transcript, title) }
        })
    }
}

// Summary card content: structured summary sections, legacy parts, or a muted notice,
// plus a "Generate summary" button once the meeting is closed.
@Composable
private fun SummarySection(
    secured: Boolean,
    meeting: Meeting,
    summary: MutableState<String?>,
    legacy: MutableState<JSONObject?>,
    target: MutableState<String?>,
    progress: MutableState<String>,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    notice: MutableState<String>
) {
    Text("Summary", style = MaterialTheme.typography.titleMedium)
    val text = summary.value
    val json = legacy.value
    // The locked notice shows only when neither summary text nor legacy JSON is available; any
    // readable content is shown even for secured meetings.
    if (secured && text == null && json == null) {
        Muted("Secured data hidden. Unlock with your private key to read the summary and key points.")
    } else if (text != null) {
        // Structured summary text takes precedence, so legacy JSON is rendered only when the text
        // is null.
        for (section in MeetingFormat.sections(text)) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(section.heading, style = MaterialTheme.typography.titleSmall)
                for (paragraph in section.paragraphs) {
                    Text(paragraph, style = MaterialTheme.typography.bodyMedium)
                }
                for (bullet in section.bullets) {
                    Text("\u2022 " + bullet, style = MaterialTheme.typography.bodyMedium)
                }
                // A table is drawn only when it has a header, so rows under an empty header are
                // never shown.
                if (section.head.isNotEmpty()) {
                    // Table: header row followed by one line per record
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Cells are joined with a spaced middle dot because each record is a
                        // single line of text.
                        Text(
                            section.head.joinToString("  \u00b7  "),
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.labelMedium
                        )
                        for (row in section.rows) {
                            Text(row.joinToString("  \u00b7  "), style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
            }
        }
    } else if (json != null) {
        for ((title, body) in MeetingFormat.legacyParts(json)) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(title, style = MaterialTheme.typography.titleSmall)
                Text(body, style = MaterialTheme.typography.bodyMedium)
            }
        }
    } else {
        // Lowercased so the status reads naturally inside the sentence.
        val status = MeetingFormat.status(meeting.state, meeting.category, meeting.secured, meeting.lastSeenMs).lowercase()
        Muted("There is no summary yet ($status).")
    }
    // Generation is offered only once the meeting state is exactly "CLOSED".
    if (meeting.state == "CLOSED") {
        // The click handler is remembered per secured value and rebuilt when it changes.
        SecondaryButton(
            "Generate summary",
            onClick = remember(secured) {
                { askGenerate(secured, target, progress, busy, error, notice, "summary") }
            }
        )
    }
}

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
  id: String,
  flag: Boolean,
  mode: MutableState<String>,
  busy: MutableState<Boolean>,
  message: MutableState<String?>,
  summary: MutableState<String>,
  discussion: MutableState<String>,
  waiting: MutableState<JSONObject?>,
  baseline: MutableState<String?>,
  notice: MutableState<JSONObject?>,
  updatedAt: MutableState<String?>,
  estimate: MutableState<String?>,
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
  id: String,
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
        deleteMeetingAndGoBack(api, id, onDeleted, busy, confirm, message)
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

// Closes the confirm dialog, then starts the work it confirmed.
private fun closeDialogAndLaunch(
    scope: CoroutineScope,
    dialogShown: MutableState<Boolean>,
    work: suspend CoroutineScope.() -> Unit
) {
    // The dialog is hidden before the work starts, so it is not shown again while that work runs.
    dialogShown.value = false
    scope.launch(block = work)
}

@Composable
private fun CostCard(summary: JSONObject, m: Meeting) {
    val cost = summary.optJSONObject("cost")
    SectionCard {
        Text("Transcription cost", style = MaterialTheme.typography.titleMedium)
        // With no cost object, only the meeting's own duration is shown, and the wording depends
        // on whether the call was abandoned.
        if (cost == null) {
            Muted(
                if (m.state == "ABANDONED") "This call was not recorded, so there is no cost."
                else "The cost appears here once the summary is ready."
            )
            FactRow("Total duration", MeetingFormat.duration(m.durationSeconds))
            return@SectionCard
        }
        val video = cost.optString("mediaType") == "video"
        FactRow("Total duration", MeetingFormat.duration(cost.optLong("durationSeconds")))
        FactRow("Recording size (${if (video) "video" else "audio"})", MeetingFormat.bytes(cost.optLong("audioBytes")))
        FactRow("Type", if (video) "Audio + video" else "Audio only")
        FactRow("Transcription", MeetingFormat.usd(cost.optLong("transcriptionMicro")))
        // optLong gives 0 for a missing field, so these sub-rows appear only for a part that
        // actually cost something.
        if (cost.optLong("transcriptionLiveMicro") > 0)
            FactRow("   Live transcript", MeetingFormat.usd(cost.optLong("transcriptionLiveMicro")))
        if (cost.optLong("transcriptionBatchMicro") > 0)
            FactRow("   Batch transcript", MeetingFormat.usd(cost.optLong("transcriptionBatchMicro")))
        FactRow("Summarization", MeetingFormat.usd(cost.optLong("summaryMicro")))
        if (cost.optLong("storageMicro") > 0)
            FactRow("Storage", MeetingFormat.usd(cost.optLong("storageMicro")))
        FactRow("Total price", MeetingFormat.usd(cost.optLong("totalMicro")), bold = true)
        // Extras are listed apart from the total, and their sum comes from extrasMicro rather than
        // from adding the rows. For example, two extras of 20000 and 30000 micro show a total of
        // 0.05 USD only if extrasMicro is 50000.
        val extras = cost.optJSONArray("extras")
        if (extras != null && extras.length() > 0) {
            Muted("Extra calls you asked for (billed on their own, not in the total above):")
            for (i in 0 until extras.length()) {
                // An entry that is not an object is skipped. An entry with no atMs shows the epoch
                // start as its time.
                val e = extras.optJSONObject(i) ?: continue
                FactRow(
                    "   ${e.optString("label")} \u00b7 ${DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(e.optLong("atMs")))}",
                    MeetingFormat.usd(e.optLong("micro")),
                )
            }
            FactRow("Extra calls total", MeetingFormat.usd(cost.optLong("extrasMicro")), bold = true)
        }
    }
}

@Composable
fun UnlockDialog(graph: AppGraph, onClose: () -> Unit, onUnlocked: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The kept key is looked up per account.
    val account = graph.prefs.signedInAs.ifEmpty { graph.prefs.lastEmail }
    // The field starts with the key kept for this account, or empty when none is kept.
    val key = remember { mutableStateOf(graph.vault.keptKey(account).orEmpty()) }
    val passphrase = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }

    // This is the one moment the user types the key. Don't let it be captured.
    val activity = context as? MainActivity
    // The screen stays secure for as long as the dialog is shown, then follows the vault again.
    DisposableEffect(Unit) {
        activity?.secureScreen(true)
        SecureScreenDisposable(activity, graph)
    }

    val pickKey = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        onKeyFilePicked(context, error, key, uri)
    }
    AlertDialog(
        onDismissRequest = { invokeIfNotBusy(onClose, busy) },
        title = { Text("Unlock with your private key") },
        text = { unlockDialogBody(pickKey, key, passphrase, error) },
        confirmButton = { unlockButton(scope, graph, account, onUnlocked, busy, key, error, passphrase) },
        dismissButton = { closeButton(onClose, busy) },
    )
}

private fun onKeyFilePicked(ctx: Context, error: MutableState<String>, key: MutableState<String>, uri: Uri?) {
    // A null uri means the picker was dismissed, so the key and the error are left as they were.
    if (uri == null) return
    try {
        // If the provider gives no stream, this reads as an empty file: the key is set to blank
        // and the error is cleared. A blank key keeps Unlock disabled.
        val bytes = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: ByteArray(0)
        // A key file is a small text file; anything larger is rejected.
        if (bytes.size > 100000) {
            setError(error, "Choose the private key file (a small text file).")
        } else {
            // Malformed UTF-8 bytes are replaced rather than rejected, so a binary file under the
            // limit still loads as key text.
            setPrivateKey(key, String(bytes, Charsets.UTF_8))
            setError(error, "")
        }
    } catch (e: Exception) {
        // On an open or read failure the current key text is kept.
        setError(error, "That file could not be read.")
    }
}

/**
 * The action is dropped without notice while busy.
 */
private fun invokeIfNotBusy(action: () -> Unit, busy: MutableState<Boolean>) {
    if (!busy.value) {
        action()
    }
}

@Composable
internal fun unlockDialogBody(
    picker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    key: MutableState<String>,
    passphrase: MutableState<String>,
    error: MutableState<String>,
) {
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            "Paste your private key, or load your private key file (the file ending in " +
                    "raltavel-private-key.txt). It is kept on this phone (in the phone's secure " +
                    "storage) so that you load it only once, used on this phone only to decrypt " +
                    "the data, and never sent to the server. You can remove it in My Account. " +
                    "It is forgotten from memory when you press Lock, sign out or close the app.",
            style = MaterialTheme.typography.bodySmall,
        )
        AppField(
            key.value,
            remember { { v: String -> setPrivateKey(key, v) } },
            "Private key",
            singleLine = false,
            minLines = 4,
        )
        // Any file type can be picked. Only the size check in onKeyFilePicked limits what is
        // loaded.
        TextButton(onClick = remember(picker) { { picker.launch(arrayOf("*/*")) } }) {
            Text("Load the private key file")
        }
        AppField(
            passphrase.value,
            remember { { v: String -> setPassphrase(passphrase, v) } },
            "Passphrase (if your key has one)",
            isPassword = true,
        )
        Msg(error.value, false)
    }
}

@Composable
private fun unlockButton(
    scope: CoroutineScope,
    graph: AppGraph,
    id: String,
    onUnlocked: () -> Unit,
    busy: MutableState<Boolean>,
    key: MutableState<String>,
    error: MutableState<String>,
    passphrase: MutableState<String>,
) {
    // Whitespace-only key text counts as blank. The passphrase is optional and never disables the
    // button.
    val disabled = busy.value || key.value.isBlank()
    // Key and passphrase are read from their states only when clicked, so the current text is used
    // even though these states are not remember keys.
    val onClick = remember(scope, graph, id, onUnlocked) {
        {
            startUnlock(scope, busy, error, onUnlocked, graph, id, key, passphrase)
        }
    }
    TextButton(onClick = onClick, enabled = !disabled) {
        Text(if (busy.value) "Decrypting\u2026" else "Unlock")
    }
}

private fun startUnlock(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    onUnlocked: () -> Unit,
    graph: AppGraph,
    id: String,
    key: MutableState<String>,
    passphrase: MutableState<String>,
) {
    // Busy and the cleared error are set before the coroutine starts, so Unlock and Close read
    // busy from the next recomposition on.
    busy.value = true
    setError(error, "")
    scope.launch {
        unlockFromDialog(onUnlocked, graph, id, key, passphrase, busy, error)
    }
}

@Composable
private fun closeButton(onDone: () -> Unit, busy: MutableState<Boolean>) {
    // While busy, Close is disabled, so onDone is not called during an unlock.
    TextButton(
        onClick = onDone,
        enabled = !busy.value,
    ) { Text("Close") }
}

internal fun setPrivateKey(s: MutableState<String>, v: String) {
    s.value = v
}

internal fun setPassphrase(s: MutableState<String>, v: String) {
    s.value = v
}

internal fun setError(s: MutableState<String>, v: String) {
    s.value = v
}
