package com.raltavel.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.raltavel.app.data.DashApi
import com.raltavel.app.data.Vault
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Write the meeting file, decrypted when the meeting is encrypted, to the URI the save dialog
 * returned. The work runs on the IO dispatcher; any failure is reported through downloadError.
 */
internal suspend fun saveMeetingFile(
    encrypted: Boolean,
    context: Context,
    uri: Uri,
    api: DashApi,
    kind: String,
    id: String,
    vault: Vault,
    downloading: MutableState<String>,
    downloadError: MutableState<String>
) {
    val ok = withContext(Dispatchers.IO) {
        try {
            // "wt" truncates the target, so bytes from a longer earlier file cannot remain after
            // the new content. A null stream is turned into an IOException so it is reported like
            // any other failure.
            context.contentResolver.openOutputStream(uri, "wt")?.use { out ->
                if (encrypted) api.stream(kind, id) { encStream -> vault.decrypt(encStream, out); true }
                else api.download(kind, id, out)
            } ?: throw IOException("no file")
        } catch (e: Exception) {
            // Any exception from opening, streaming, decrypting or downloading is reported as a
            // plain false.
            false
        }
    }
    // Cleared on every path, whether or not the write succeeded.
    downloading.value = ""
    if (!ok) downloadError.value = if (encrypted)
        "The file could not be decrypted. Try again."
    else
        "The file could not be downloaded. Try again."
}
