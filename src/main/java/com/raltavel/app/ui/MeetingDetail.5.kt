package com.raltavel.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.raltavel.app.data.DashApi
import com.raltavel.app.data.Vault
import kotlinx.coroutines.launch

/**
 * Start the quiz. When the meeting is encrypted and its transcript isn't
 * decrypted yet, open the kept key and decrypt on this phone first.
 */
private fun startQuiz(
    encrypted: Boolean,
    scope: kotlinx.coroutines.CoroutineScope,
    keyBytes: MutableState<String?>,
    vault: Vault,
    keyKeptState: androidx.compose.runtime.State<Boolean>,
    who: String,
    api: DashApi,
    id: String,
    detail: MutableState<org.json.JSONObject?>,
    discussion: MutableState<String>,
    notes: MutableState<String>,
    renamedTitle: MutableState<String>,
    quizData: MutableState<org.json.JSONObject?>,
    pendingAction: MutableState<String>,
    unlockOpen: MutableState<Boolean>,
    quizOpen: MutableState<Boolean>,
) {
    if (encrypted && keyValue(keyBytes) == null) {
        val k = keyBytes
        scope.launch {
            val opened = openKept(vault, keyKeptState, who)
            if (opened) {
                // Decrypt on the phone, then start again with the transcript in place.
                val v = decryptHere(api, id, detail, discussion, vault, notes, renamedTitle, quizData, k)
                if (v) {
                    // If decryption succeeds, the quiz is started through the same checks again;
                    // if the key value is still missing, the open-and-decrypt path runs once more.
                    startQuiz(encrypted, scope, k, vault, keyKeptState, who, api, id, detail, discussion, notes, renamedTitle, quizData, pendingAction, unlockOpen, quizOpen)
                } else {
                    // A failed decrypt locks the vault and remembers the quiz as the pending
                    // action before asking for the key by hand.
                    vault.lock()
                    setPending(pendingAction, "quiz")
                    setUnlockOpen(unlockOpen, true)
                }
            } else {
                // Opening the kept key failed, so fall back to the manual unlock dialog with the
                // quiz still pending.
                vault.lock()
                setPending(pendingAction, "quiz")
                setUnlockOpen(unlockOpen, true)
            }
        }
    } else {
        setQuizOpen(quizOpen, true)
    }
}

/**
 * Runs [action] unless the [dead] flag is set; in that case the flag is
 * cleared and this one click is dropped.
 */
private fun guardedClick(action: () -> Unit, dead: androidx.compose.runtime.MutableState<Boolean>) {
    // The flag swallows exactly one click and then clears itself, so the next click runs the
    // action.
    if (isFlagSet(dead)) {
        setFlag(dead, false)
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
    discussion: MutableState<String>,
    notes: MutableState<String>,
    renamedTitle: MutableState<String>,
    quizData: MutableState<org.json.JSONObject?>,
) {
    Text("This meeting is encrypted", style = MaterialTheme.typography.titleMedium)
    Muted(
        when {
            // Order matters here: the kept-key case must be checked before plain unlocked, or its
            // message would never show.
            isUnlocked(unlocked) && isKeyKept(keyKeptState) ->
                "Opened with the key kept on this phone: nothing is decrypted on the server."
            isUnlocked(unlocked) ->
                "Unlocked on this phone only: nothing is decrypted on the server. Press Lock when you are done."
            else ->
                "Secured data hidden. The transcript, summary, key points, PDF and recording are stored only encrypted with your public key. Enter your private key to read them on this phone."
        },
    )
    when {
        // A kept key without a passphrase shows no button while locked.
        !isUnlocked(unlocked) && isKeyKept(keyKeptState) && !hasPassphrase(passphrase) -> Unit
        !isUnlocked(unlocked) -> {
            // Manual unlock, also offered when the key is kept on this phone.
            val lbl = if (isKeyKept(keyKeptState)) "Enter my key passphrase" else "Unlock with my private key"
            // Clears any pending action, so this unlock resumes nothing.
            PrimaryButton(lbl) { setPending(pendingAction, ""); setUnlockOpen(unlockOpen, true) }
        }
        // Lock is offered only when unlocked without a kept key, and it refetches the detail after
        // locking.
        !isKeyKept(keyKeptState) -> SecondaryButton("Lock", onClick = {
            vault.lock(); scope.launch { refreshDetail(api, id, detail, discussion, notes, renamedTitle, quizData) }
        })
    }
}
