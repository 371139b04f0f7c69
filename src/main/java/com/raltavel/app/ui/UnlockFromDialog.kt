/*
 * Unlocks the vault with the entered key and passphrase on a background dispatcher, then clears
 * busy and either wipes both fields and calls onUnlocked or sets an error message.
 */
package com.raltavel.app.ui

import androidx.compose.runtime.MutableState
import com.raltavel.app.AppGraph
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun unlockFromDialog(
    onUnlocked: () -> Unit,
    graph: AppGraph,
    who: String,
    key: MutableState<String>,
    pass: MutableState<String>,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
) {
    val ok =
        withContext(Dispatchers.Default) {
            // Every exception from unlock becomes false, so no failure reaches the caller.
            try {
                graph.vault.unlock(key.value, pass.value, who)
                true
            } catch (e: Exception) {
                false
            }
        }
    busy.value = false
    if (ok) {
        key.value = ""
        pass.value = ""
        onUnlocked()
        return
    }
    error.value = "That key or passphrase did not work. Check that it is your private key."
}
