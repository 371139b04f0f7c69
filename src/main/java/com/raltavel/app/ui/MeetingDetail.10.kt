package com.raltavel.app.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.raltavel.app.AppGraph
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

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
    if (!isBusy(busy)) {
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
            privateKeyText(key),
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
            passphraseText(passphrase),
            remember { { v: String -> setPassphrase(passphrase, v) } },
            "Passphrase (if your key has one)",
            isPassword = true,
        )
        Msg(errorText(error), false)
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
    val disabled = isBusy(busy) || privateKeyText(key).isBlank()
    // Key and passphrase are read from their states only when clicked, so the current text is used
    // even though these states are not remember keys.
    val onClick = remember(scope, graph, id, onUnlocked) {
        {
            startUnlock(scope, busy, error, onUnlocked, graph, id, key, passphrase)
        }
    }
    TextButton(onClick = onClick, enabled = !disabled) {
        Text(if (isBusy(busy)) "Decrypting\u2026" else "Unlock")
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
    setBusy(busy, true)
    setError(error, "")
    scope.launch {
        unlockMeeting(onUnlocked, graph, id, key, passphrase, busy, error)
    }
}

@Composable
private fun closeButton(onDone: () -> Unit, busy: MutableState<Boolean>) {
    // While busy, Close is disabled, so onDone is not called during an unlock.
    TextButton(
        onClick = onDone,
        enabled = !isBusy(busy),
    ) { Text("Close") }
}

private fun meetingFlag0(s: State<Boolean>): Boolean = s.value

private fun meetingFlag1(s: State<Boolean>): Boolean = s.value

private fun meetingFlag2(s: State<Boolean>): Boolean = s.value

internal fun setMeetingJson6(s: MutableState<JSONObject?>, v: JSONObject?) {
    s.value = v
}

internal fun setMeetingText12(s: MutableState<String>, v: String) {
    s.value = v
}

internal fun setMeetingJson15(s: MutableState<JSONObject?>, v: JSONObject?) {
    s.value = v
}

internal fun setMeetingText18(s: MutableState<String>, v: String) {
    s.value = v
}

internal fun setMeetingText21(s: MutableState<String>, v: String) {
    s.value = v
}

internal fun setMeetingText27(s: MutableState<String>, v: String) {
    s.value = v
}

internal fun setMeetingText30(s: MutableState<String>, v: String) {
    s.value = v
}

internal fun setMeetingText36(s: MutableState<String>, v: String) {
    s.value = v
}

private fun setMeetingText39(s: MutableState<String>, v: String) {
    s.value = v
}

private fun setMeetingText48(s: MutableState<String>, v: String) {
    s.value = v
}

private fun setMeetingText51(s: MutableState<String>, v: String) {
    s.value = v
}

private fun setMeetingText57(s: MutableState<String>, v: String) {
    s.value = v
}

private fun setMeetingText63(s: MutableState<String>, v: String) {
    s.value = v
}

internal fun setMeetingText69(s: MutableState<String>, v: String) {
    s.value = v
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
