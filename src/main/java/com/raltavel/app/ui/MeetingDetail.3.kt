package com.raltavel.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.raltavel.app.data.DashApi
import com.raltavel.app.data.Vault
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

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
        saveFromLauncher(keepOpen, context, pickedTree, api, name, id, vault, saveError, message)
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
