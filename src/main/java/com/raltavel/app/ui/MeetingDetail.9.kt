package com.raltavel.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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
import androidx.compose.runtime.MutableState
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
import com.raltavel.app.MainActivity
import com.raltavel.app.data.Meeting
import com.raltavel.app.data.MeetingFormat
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Closes the confirm dialog, then starts the work it confirmed.
private fun MeetingScreen15Block(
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
    var keyText by remember { mutableStateOf(graph.vault.keptKey(account).orEmpty()) }
    var emailText by remember { mutableStateOf("") }
    var errorText by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }

    // This is the one moment the user types the key. Don't let it be captured.
    val activity = context as? MainActivity
    // The screen stays secure for as long as the dialog is shown.
    DisposableEffect(Unit) {
        activity?.secureScreen(true)
        onDispose {
            // Leave secure mode only while the user still has a passphrase.
            if (graph.prefs.hasPassphrase()) activity?.secureScreen(false)
        }
    }

    // Check that the picked file is a text key before anything is stored.
    val pickKey = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val file = uri ?: return@rememberLauncherForActivityResult

        // A refused file also clears keyText, so a key that was already in the field is not sent
        // after a bad pick.
        fun refuse(why: String) {
            keyText = ""; errorText = "That key file won't work: $why"
            android.widget.Toast.makeText(context,
                "That key file won't work — $why", android.widget.Toast.LENGTH_LONG).show()
        }

        // A thrown error and a null stream both end in the same refusal.
        val raw = runCatching { context.contentResolver.openInputStream(file)?.use { it.readBytes() } }
            .getOrElse { return@rememberLauncherForActivityResult refuse("it couldn't be read") }
            ?: return@rememberLauncherForActivityResult refuse("it couldn't be read")
        // An empty file is refused before decoding, since it would otherwise fail only on the size
        // check with a vaguer reason.
        if (raw.isEmpty()) return@rememberLauncherForActivityResult refuse("it's empty")

        // The decoder reports bad bytes instead of replacing them, so a binary file throws here
        // and is refused rather than becoming a string of replacement characters. The trim after
        // decoding drops the trailing newline a saved key file usually ends with.
        val text = try {
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(java.nio.charset.CodingErrorAction.REPORT)
                .onUnmappableCharacter(java.nio.charset.CodingErrorAction.REPORT)
                .decode(java.nio.ByteBuffer.wrap(raw))
                .toString()
        } catch (e: java.nio.charset.CharacterCodingException) {
            return@rememberLauncherForActivityResult refuse("it isn't a text file")
        }.trim()

        // The size is checked in UTF-8 bytes of the trimmed text, not in characters, so the limits
        // in MeetingKeyText are byte counts.
        if (text.toByteArray(Charsets.UTF_8).size !in MeetingKeyText.MIN_LEN..MeetingKeyText.MAX_LEN)
            return@rememberLauncherForActivityResult refuse("it isn't the right size")

        // Refuse a text file that isn't a key, before anything is stored or sent.
        if (!MeetingKeyText.looksLikeKey(text))
            return@rememberLauncherForActivityResult refuse(MeetingKeyText.ERROR_NOT_A_KEY)

        keyText = text; errorText = ""
    }

    // Tapping outside the dialog does nothing while a send is in progress.
    AlertDialog(
        onDismissRequest = { if (!sending) onClose() },
        title = { Text("Privacy access") },
        text = {
            Column {
                Text(
                    "For a full copy or the video, we delete your summary from Google Drive, then send your private key to your email to unlock it.",
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(16.dp))
                Text("Provide your private key", style = MaterialTheme.typography.labelLarge)
                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "Key file", style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.weight(1f).padding(end = 12.dp),
                    )
                    OutlinedButton(onClick = { pickKey.launch(arrayOf("*/*")) }) {
                        Icon(Icons.Default.FolderOpen, null); Spacer(Modifier.width(6.dp)); Text("Choose file")
                    }
                }
                Spacer(Modifier.height(6.dp))
                Text("Paste key (text)", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                PasteKeyField(
                    value = keyText,
                    onValueChange = { keyText = it; errorText = "" },
                    label = "AGE-SECRET-KEY-1... (only if you opened the key file in a text editor)",
                    onError = { errorText = it },
                )
                if (keyText.isNotBlank()) {
                    Text(
                        "Recommended: switch the key file into a key format here, then save it (Email / Drive / Save locally). This also removes this key from the app storage.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                Spacer(Modifier.height(12.dp))
                Text(
                    "Send the key to this email (leave blank to use your account email)",
                    style = MaterialTheme.typography.labelLarge,
                )
                Spacer(Modifier.height(6.dp))
                OutlinedTextField(
                    value = emailText,
                    onValueChange = { emailText = it; errorText = "" },
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("your@email\n(or write your own email)") },
                )
                if (errorText.isNotBlank())
                    Text(errorText, color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 6.dp))
            }
        },
        confirmButton = {
            val context = LocalContext.current
            TextButton(enabled = !sending, onClick = {
                val cleaned = keyText.removeSurrounding("\"").trim()
                when {
                    // The quotes and spaces often copied around a pasted key are stripped before
                    // this check and before sending.
                    cleaned.isBlank() -> errorText = "Provide your key first."
                    !MeetingKeyText.isAgeKeyFormat(cleaned) ->
                        errorText = "Not an age key format yet. Choose the key file directly, or switch it below."
                    else -> {
                        // Setting sending disables both buttons and outside dismissal, so one key
                        // can't be sent twice while the request runs.
                        sending = true; errorText = ""
                        scope.launch {
                            when (val res = (graph as? com.raltavel.app.IUpgrade4 ?: error("graph")).section61Reconciler.fixKeyEmail(cleaned, emailText)) {
                                is com.raltavel.app.RestoreReconciler.KeyResult.Success -> {
                                    // Empty the field and the remembered key before leaving.
                                    keyText = ""; emailText = ""
                                    // The kept key is removed only on success, so a failed or
                                    // rejected send leaves it in place for another try.
                                    graph.vault.forgetKeptKey(account)
                                    // sending is cleared before onUnlocked, so the dialog is not
                                    // left disabled if the caller keeps it on screen.
                                    sending = false; onUnlocked()
                                    // Check again for answers that are still pending.
                                    recheckPendingAnswers(context)
                                    graph.callSignal.celebrateAfterUnlock()
                                    // Offer the backup passkey once, after a successful unlock.
                                    if (!graph.prefs.backupPasskeyOffered() &&
                                        graph.prefs.ensureDeviceSecret().isNotBlank())
                                        graph.prefs.showBackupPasskeyDialog = true
                                }
                                is com.raltavel.app.RestoreReconciler.KeyResult.SameKey ->
                                    android.widget.Toast.makeText(context,
                                        "We already have that key — sent again to ${res.email}", android.widget.Toast.LENGTH_LONG).show()
                                is com.raltavel.app.RestoreReconciler.KeyResult.Rejected -> { sending = false; errorText = "That key can't be used." }
                                is com.raltavel.app.RestoreReconciler.KeyResult.Failure ->
                                    if (res.reason?.contains("not-your-key") == true) { sending = false; errorText = "Can't use this key. We kept your older key."}
                                    else {sending = false; errorText = MeetingErrors.text(context, res.reason) }
                            }
                        }
                    }
                }
            }) { if (sending) Text("Sending...") else Text("Send the key") }
        },
        dismissButton = { TextButton(enabled = !sending, onClick = onClose) { Text("Cancel") } },
    )
}
