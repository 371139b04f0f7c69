package com.raltavel.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.raltavel.app.AppGraph
import com.raltavel.app.data.MeetingFormat
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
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
    val kept by vault.keptHere.collectAsState()
    val needsPassphrase by vault.needsPassphrase.collectAsState()
    // Falls back to the last email when no one is signed in, so a kept copy can still be found.
    val user = graph.prefs.signedInAs.ifEmpty { graph.prefs.lastEmail }

    // Same test as the Encrypted card uses. It decides whether buttons read "Unlock to …" or go
    // straight on.
    val canOpenHere = unlocked || (kept && !needsPassphrase)

    var detail by remember { mutableStateOf<JSONObject?>(null) }
    var loaded by remember { mutableStateOf(false) }
    var notesText by remember { mutableStateOf<String?>(null) }
    var localSummary by remember { mutableStateOf<JSONObject?>(null) }
    var localTranscript by remember { mutableStateOf<String?>(null) }
    var localTitle by remember { mutableStateOf<String?>(null) }
    var unlockOpen by remember { mutableStateOf(false) }
    // Empty means no download is running; otherwise it holds "pdf" or "recording". While it is
    // set, both download buttons ignore clicks.
    var downloading by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    var showTranscript by remember { mutableStateOf(false) }
    // what to carry on with once the unlock dialog succeeds
    var afterUnlock by remember { mutableStateOf("") }
    // which file the save dialog is picking a place for
    var saving by remember { mutableStateOf("") }
    // audio and video open the same one player
    var playing by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    var localDiscussionMinutes by remember { mutableStateOf<String?>(null) }
    // Empty means the redo dialog is closed; otherwise it holds "notes" or "discussion", the part
    // to make again.
    var redo by remember { mutableStateOf("") }
    var redoing by remember { mutableStateOf(false) }
    var redoMsg by remember { mutableStateOf("") }
    var emailing by remember { mutableStateOf(false) }
    var emailMsg by remember { mutableStateOf("") }
    var deleting by remember { mutableStateOf(false) }
    var deleteMsg by remember { mutableStateOf("") }
    var quiz by remember { mutableStateOf(false) }

    // Opens the copy this phone keeps for the signed-in account, if there is one.
    suspend fun openKept(): Boolean = kept && vault.openKept(user)

    // Decrypts the record on this phone and fills in what it holds.
    suspend fun decryptHere(): Boolean {
        // A record that will not decrypt leaves every field as it was. Each field below is set
        // only when it has content, so an empty value never clears text that is already shown.
        val opened = vault.decrypt(api.record(id)) ?: return false
        opened.optString("notes").ifEmpty { null }?.let { notesText = it }
        opened.optJSONObject("summary")?.let {
            localSummary = it
            localTitle = it.optString("title").ifEmpty { null }
        }
        opened.optString("transcript").ifEmpty { null }?.let { localTranscript = it }
        opened.optString("discussion").ifEmpty { null }?.let { localDiscussionMinutes = it }
        return true
    }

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
            scope.launch {
                try {
                    // An encrypted record's file comes back sealed and is opened on this phone
                    // before it is written.
                    val bytes = if (encrypted) vault.openFile(api.file(id, what)) else api.file(id, what)
                    context.contentResolver.openOutputStream(uri)?.use { it.write(bytes) }
                    message = "Saved."
                } catch (e: Exception) {
                    message = e.message ?: "Could not save that file."
                } finally {
                    downloading = ""
                }
            }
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
            // For an encrypted record, the kept copy must open and the record must decrypt before
            // the picker is shown. Otherwise the unlock dialog opens and the download resumes
            // after it.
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

    fun emailAgain() {
        // Ignores taps while a send is running, so one tap sends one email.
        if (emailing) return
        emailing = true
        emailMsg = ""
        scope.launch {
            emailMsg = try {
                api.emailAgain(
                    id,
                    if (encrypted) notesText else null,
                    if (encrypted) localTranscript else null,
                    if (encrypted) localDiscussionMinutes else null
                )
            } catch (e: Exception) {
                e.message ?: "The summary could not be sent."
            }
            emailing = false
        }
    }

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
                            label = when {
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
                                label = if (downloading == "pdf") "Preparing…" else "PDF",
                                modifier = Modifier.weight(1f),
                                onClick = {
                                    if (downloading.isEmpty()) startDownload("pdf")
                                }
                            )
                        }
                        if (d.optBoolean("audioAvailable")) {
                            SecondaryButton(
                                label = when {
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
                            label = if (emailing) "Sending…" else "Email",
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
                    SecondaryButton("Write the notes again", onClick = { redoMsg = ""; redo = "notes" })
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
                    label = if (redoing) "Working…" else "Go ahead",
                    onClick = {
                        if (!redoing) {
                            redoing = true
                            redoMsg = ""
                            scope.launch {
                                try {
                                    // An encrypted record sends the transcript held here, since
                                    // the server cannot read its own copy.
                                    api.redo(id, redo, if (encrypted) localTranscript else null)
                                    // The dialog is closed only on success. On failure it stays
                                    // open with the error.
                                    redo = ""
                                    detail = api.meeting(id)
                                } catch (e: Exception) {
                                    redoMsg = e.message ?: "That could not be done."
                                } finally {
                                    redoing = false
                                }
                            }
                        }
                    }
                )
            },
            dismissButton = { TextButton(onClick = { redo = "" }, enabled = !redoing) { Text("Cancel") } },
            title = { Text(if (redo == "notes") "Write the notes again?" else "Write the discussion again?") },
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
                    label = if (deleting) "Deleting…" else "Delete this meeting",
                    onClick = {
                        if (!deleting) {
                            deleting = true
                            deleteMsg = ""
                            scope.launch {
                                try {
                                    api.deleteMeeting(id)
                                    // On success the screen is left. On any failure the meeting is
                                    // kept and the dialog stays open with the message.
                                    confirmDelete = false
                                    onBack()
                                } catch (e: Exception) {
                                    deleteMsg = "Could not reach the service. Nothing was removed."
                                } finally {
                                    deleting = false
                                }
                            }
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
            onDismiss = { unlockOpen = false; afterUnlock = "" },
            onUnlocked = {
                unlockOpen = false
                val next = afterUnlock
                afterUnlock = ""
                scope.launch {
                    // The pending action was read and cleared before this runs. If the record
                    // still will not decrypt, nothing is carried on with.
                    if (!decryptHere()) {
                        message = "Could not open this meeting."
                        return@launch
                    }
                    when (next) {
                        "play" -> playing = true
                        "quiz" -> quiz = true
                        "pdf", "recording" -> startDownload(next)
                    }
                }
            }
        )
    }
}
