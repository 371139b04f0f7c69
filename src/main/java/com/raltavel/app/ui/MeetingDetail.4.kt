package com.raltavel.app.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.raltavel.app.data.DashApi
import com.raltavel.app.data.Vault
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

fun startDownload(
    encrypted: Boolean, vault: Vault, scope: CoroutineScope, id: String, ext: String,
    saveLauncher: ManagedActivityResultLauncher<Pair<String, String>, Uri?>,
    downloading: MutableState<String>, downloadError: MutableState<String>,
    kept: State<Boolean>, who: String, api: DashApi,
    detail: MutableState<JSONObject>, discussion: MutableState<String>, notes: MutableState<String>,
    title: MutableState<String>, legacy: MutableState<JSONObject>, transcript: MutableState<String>,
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
            if (decryptHere(api, id, detail, discussion, vault, notes, title, legacy, transcript)) {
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
    detail: MutableState<JSONObject>, discussion: MutableState<String>, notes: MutableState<String>,
    title: MutableState<String>, legacy: MutableState<JSONObject>, transcript: MutableState<String>,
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
            if (decryptHere(api, id, detail, discussion, vault, notes, title, legacy, transcript)) {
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
