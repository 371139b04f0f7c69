package com.raltavel.app.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import android.net.Uri
import com.raltavel.app.data.DashApi
import com.raltavel.app.data.Vault
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/**
 * Decrypt the meeting on this device, then run the action that was waiting for the key:
 * "play", "quiz" or a download of the named kind. A key that cannot open the meeting locks
 * the vault again.
 */
internal suspend fun runMeetingPendingAction(
    vault: Vault,
    api: DashApi,
    id: String,
    detail: MutableState<JSONObject?>,
    discussion: MutableState<String?>,
    notes: MutableState<String?>,
    title: MutableState<String?>,
    legacy: MutableState<JSONObject?>,
    transcript: MutableState<String?>,
    downloadError: MutableState<String>,
    pending: MutableState<String>,
    encrypted: Boolean,
    scope: CoroutineScope,
    downloading: MutableState<String>,
    kept: State<Boolean>,
    who: String,
    unlockOpen: MutableState<Boolean>,
    playOpen: MutableState<Boolean>,
    quizOpen: MutableState<Boolean>,
    ext: String,
    saveLauncher: ManagedActivityResultLauncher<Pair<String, String>, Uri?>,
    saveKind: MutableState<String>
) {
    // On failure we return before pending is read, so the waiting action stays in pending instead
    // of running.
    val opened = meetingScreenDecryptHere(api, id, detail, discussion, vault, notes, title, legacy, transcript)
    if (!opened) {
        vault.lock()  // this key cannot open the meeting: lock the vault again
        downloadError.value = "This key could not open this meeting. It may be a different " +
                "key than the one that encrypted it."
        return
    }
    // Read, then cleared before dispatch, so the action runs once. An empty value means nothing
    // was waiting and falls through the else branch without starting a download.
    val action = pending.value
    pending.value = ""
    when (action) {
        "play" -> startPlay(
            encrypted, vault, scope, downloading, downloadError, kept, who, api,
            id, detail, discussion, notes, title, legacy, transcript, pending,
            unlockOpen, playOpen
        )
        "quiz" -> startQuiz(encrypted, scope, transcript, vault, kept, who, api, id,
            detail, discussion, notes, title, legacy, pending, unlockOpen, quizOpen)
        else -> if (action.isNotEmpty()) startDownload(
            encrypted, vault, scope, id, ext, saveLauncher, downloading, downloadError, kept,
            who, api, detail, discussion, notes, title, legacy, transcript, pending,
            unlockOpen, saveKind, action
        )
    }
}
