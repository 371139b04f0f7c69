/*
 * Renders the account screen as one scrolling column of cards built from AppGraph. The cards draw
 * on three sources: the signed-in principal taken from the dashboard's Ready state, the vault's
 * unlocked and kept-key flags, and notes preferences loaded once from dashApi. Each editing card
 * keeps its own busy, message and error states. It hands the MutableState holders themselves, not
 * their values, to suspend helpers launched in the screen's scope, so the helpers can write
 * results back once the call returns. Two dialogs sit outside the column, switched by showUnlock
 * and showDelete, and the delete dialog requests a one-time code before it will run
 * runDeleteAccount.
 */
package com.raltavel.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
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
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.raltavel.app.AppGraph
import com.raltavel.app.data.Api
import com.raltavel.app.data.Dash
import com.raltavel.app.data.NotesPrefs
import kotlinx.coroutines.launch

/**
 * Recomposes whenever the vault or dashboard flows emit. While the dashboard is not Ready, who is
 * null and placeholders stand in for the details, Cc and encryption cards. The notes card appears
 * once prefs arrive, and the delete, call and help cards always show.
 */
@Composable
fun AccountScreen(graph: AppGraph) {
    // The scope belongs to this composition, so jobs launched from clicks are cancelled if the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    val unlocked by graph.vault.unlocked.collectAsState()
    val keptHere by graph.vault.keptHere.collectAsState()
    // The safe cast turns every state other than Ready into null, which is the screen's signal to
    // show placeholders.
    val who: Dash.Principal? =
        (graph.dash.state.collectAsState().value as? Dash.State.Ready)?.who

    // The holder objects are kept alongside the delegated vars so savePrefs and clearPrefs can set
    // them from inside their coroutines.
    val prefsState = remember { mutableStateOf<NotesPrefs?>(null) }
    var prefs by prefsState
    val savingPrefsState = remember { mutableStateOf(false) }
    var savingPrefs by savingPrefsState
    val prefsErrorState = remember { mutableStateOf("") }
    var prefsError by prefsErrorState
    val prefsMessageState = remember { mutableStateOf("") }
    var prefsMessage by prefsMessageState
    var showUnlock by remember { mutableStateOf(false) }
    var showDelete by remember { mutableStateOf(false) }
    val context = LocalContext.current
    var exportMessage by remember { mutableStateOf("") }
    // Falls back to lastEmail when signedInAs is empty. This one address both names the exported
    // file and selects which kept key the export reads.
    val exportEmail = graph.prefs.signedInAs.ifEmpty { graph.prefs.lastEmail }
    // The picker suggests the name passed to launch and returns the chosen Uri, or null when the
    // user backs out.
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/plain")
    ) { uri ->
        // The kept key is read once the target file has been chosen.
        val exportKey = graph.vault.keptKey(exportEmail)
        // The null-uri branch comes first, so backing out clears any earlier message even when no
        // key is kept.
        exportMessage = when {
            uri == null -> ""
            exportKey == null -> "No key is kept on this phone to export."
            else -> try {
                // Mode "wt" truncates an existing file, so overwriting a longer old file leaves
                // none of its bytes behind.
                context.contentResolver.openOutputStream(uri, "wt")?.use {
                    // Writes the key as a single UTF-8 line ending in a newline.
                    it.write((exportKey + "\n").toByteArray(Charsets.UTF_8))
                }
                "Private key file saved."
            } catch (_: Exception) {
                "The file could not be saved. Choose another place."
            }
        }
    }

    // The Unit key loads preferences once per entry into composition. Until the call returns,
    // prefs stays null and the notes card is not drawn.
    LaunchedEffect(Unit) {
        prefs = graph.dashApi.preferences()
    }

    Column(Modifier
        .fillMaxWidth()
        .verticalScroll(rememberScrollState())
        .padding(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)) {
        ScreenTitle("My Account")

        if (who == null) {
            // Two placeholder cards stand in for the details and Cc cards while the principal is
            // unknown.
            SkeletonCards(2)
        } else {
            SectionCard {
                Text("Your details", style = MaterialTheme.typography.titleMedium)
                // The trim covers a missing first or last name, so "Ada " becomes "Ada". If both
                // names are empty, the row shows "-".
                FactRow("Name", "${who.firstName} ${who.lastName}".trim().ifEmpty { "-" })
                FactRow("Email (your sign-in name)", who.email)
                FactRow("Phone", who.phone.ifEmpty { "-" })
                Muted("To change your name, use the web dashboard in a browser. There is no password: you always sign in with a code we email you.")
                TextButton(onClick = { openUrl(context, "https://dashboard.notesapp.example") }) {
                    Text("Open the web dashboard")
                }
            }

            SectionCard {
                val joined = who.ccEmail.split(',').filter { it.isNotEmpty() }.joinToString(", ")
                // Keyed on who.ccEmail: when the stored list changes, the field resets to the new
                // joined text and any unsaved edit is discarded.
                val ccTextState = remember(who.ccEmail) { mutableStateOf(joined) }
                var ccText by ccTextState
                val ccBusyState = remember { mutableStateOf(false) }
                var ccBusy by ccBusyState
                val ccSavedState = remember { mutableStateOf("") }
                var ccSaved by ccSavedState
                val ccErrorState = remember { mutableStateOf("") }
                var ccError by ccErrorState
                Text("Copy (Cc) emails", style = MaterialTheme.typography.titleMedium)
                Muted("Every summary email is also sent to these addresses. Up to five, separated by commas. Leave empty for none.")
                // Every edit clears the saved and error messages, so old feedback never sits
                // beside changed text.
                AppField(ccText, {
                    ccText = it
                    ccSaved = ""
                    ccError = ""
                }, "Email addresses", keyboardType = KeyboardType.Email, singleLine = false, minLines = 2)
                Msg(ccError)
                if (ccSaved.isNotEmpty()) {
                    Surface(
                        shape = MaterialTheme.shapes.medium,
                        color = Palette.Success.copy(alpha = 0.14f),
                        border = BorderStroke(
                            1.dp, Palette.Success.copy(alpha = 0.5f)
                        )
                    ) {
                        Row(Modifier.padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            Text("✓", color = Palette.Success,
                                style = MaterialTheme.typography.titleMedium)
                            Text(ccSaved,
                                color = MaterialTheme.colorScheme.onSurface,
                                style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
                PrimaryButton("Save", enabled = ccText.trim() != joined.trim(),
                    busy = ccBusy) {
                    // The messages are cleared before the launch, so only the outcome of this save
                    // is shown.
                    ccBusy = true
                    ccSaved = ""
                    ccError = ""
                    // saveCc stores the server's list in the dashboard, which updates who.ccEmail and
                    // resets ccText through the remember key. ccSaved has no key, so its message stays.
                    scope.launch { saveCc(graph.dashApi, graph, ccTextState, ccSavedState, ccErrorState, ccBusyState) }
                }
            }

            SectionCard {
                Text("Encryption", style = MaterialTheme.typography.titleMedium)
                // hasKey decides whether any of the lock, import and export controls appear at
                // all.
                Muted(if (who.hasKey)
                    "Your meetings are stored encrypted with your public key. Only your private key opens them: it is never sent to us and we cannot recover it."
                else "No public key is saved for your account.")
                if (who.hasKey) {
                    Muted(if (unlocked)
                        "Your private key is unlocked on this phone (in memory only)."
                    else
                        "Your private key is locked. Open a secured meeting to unlock it, or unlock it here.")
                    // The button label and action follow the unlocked flow, so the screen never
                    // tracks the lock state itself.
                    if (unlocked) SecondaryButton("Lock", onClick = { graph.vault.lock() })
                    else SecondaryButton("Unlock with my private key",
                        onClick = { showUnlock = true })
                    Muted(if (keptHere)
                        "Your private key file is kept on this phone, in the phone's secure storage, so you do not have to load it again."
                    else
                        "No private key file is kept on this phone. Load it once and it stays here.")
                    // Import and unlock open the same UnlockDialog; the screen makes no difference
                    // between the two paths.
                    SecondaryButton("Import my private key file",
                        onClick = { showUnlock = true })
                    if (keptHere) {
                        // The export and remove buttons follow keptHere, so they vanish as soon as
                        // the vault reports that no key is kept.
                        SecondaryButton("Export my private key file", onClick = {
                            // Characters that are unsafe in a file name become '_'.
                            exportLauncher.launch("${exportEmail.replace(Regex("[^A-Za-z0-9._@+-]"), "_")}-notesapp-private-key.txt")
                        })
                        SecondaryButton("Remove my key from this phone", onClick = {
                            graph.vault.forgetKept()
                        })
                    }
                    // The export result is shown only inside the hasKey branch, under the key
                    // controls.
                    if (exportMessage.isNotEmpty()) Muted(exportMessage)
                }
                Muted("To replace your encryption key, use the web dashboard in a browser.")
            }
        }

        // The card appears only once prefs is non-null, and the card reads every value from that
        // snapshot p.
        prefs?.let { p ->
            SectionCard {
                Text("Notes", style = MaterialTheme.typography.titleMedium)
                Muted("Choose what the notes of your meetings contain (the summary, key points, action items and, if you want it, the discussion). Your notes are made right after the transcription. It applies to meetings processed from now on.")
                // The six-argument call inside resolves to the suspend helper, not to this
                // one-argument local function. The early return drops taps while a save is
                // running.
                fun savePrefs(d: Boolean) {
                    if (savingPrefs) return
                    savingPrefs = true
                    prefsError = ""
                    prefsMessage = ""
                    // The flag is cleared after success and after failure, so the card never stays
                    // locked.
                    scope.launch { savePrefs(graph.dashApi, d, prefsState, prefsMessageState, prefsErrorState, savingPrefsState) }
                }
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // The box shows the stored value and only changes when the helper writes new
                    // prefs back. Tapping it starts a save but does not tick the box directly.
                    Checkbox(checked = p.discussion,
                        onCheckedChange = { savePrefs(it) },
                        enabled = !savingPrefs)
                    Column(Modifier.padding(start = 4.dp)) {
                        Text("Include the Discussion", style = MaterialTheme.typography.bodyMedium)
                        Muted("Your whole conversation rewritten so that it reads clearly, as the last section of the notes. Leaving it out saves cost.")
                    }
                }
                // Only shown while custom preferences are stored; clearing them is the one way
                // back to the default structure.
                if (p.custom) {
                    TextButton(onClick = {
                        if (!savingPrefs) {
                            savingPrefs = true
                            prefsError = ""
                            prefsMessage = ""
                            // The returned prefs have custom off, so the button disappears.
                            scope.launch { clearPrefs(graph.dashApi, prefsState, prefsMessageState, prefsErrorState, savingPrefsState) }
                        }
                    }) {
                        Text("Use the phone's own note structure")
                    }
                }
                Msg(prefsError)
                // Error and success messages have separate slots. Every save or clear empties both
                // before it starts.
                Msg(prefsMessage, false)
            }
        }

        SectionCard {
            Text("Delete my account", style = MaterialTheme.typography.titleMedium)
            Muted("Deletes your account and all your meetings for good. It cannot be undone. For accounting and legal purposes we email a statement of your bills and payments (your name, email, phone, the amounts, dates and meeting lengths) to you and to our accounting mailbox, and keep nothing else. You sign in to the web dashboard with your password to confirm.")
            // Only opens the dialog; nothing is sent or deleted until the user acts inside it.
            TextButton(onClick = { showDelete = true }) {
                Text("Delete my account for good", color = MaterialTheme.colorScheme.error)
            }
        }

        SectionCard {
            Text("Record a phone call", style = MaterialTheme.typography.titleMedium)
            Muted("A phone call cannot be recorded from inside the phone, so you bring NotesApp into the call. Call +1 555-010-0199 from your registered number and enter the code we email you. Then tap Add call, call the other person (or take their incoming call) and tap Merge. It works for calls you make and calls you receive.")
            Muted("Tell the other person that the call is being recorded BEFORE you add them: the announcement you hear is not played to them, and in many places everyone on a call has to agree to a recording. If they do not agree, do not merge the calls.")
            // Hands a tel: address to openUrl, which leaves placing the call to the phone.
            TextButton(onClick = { openUrl(context, "tel:+15550100199") }) {
                Text("Call +1 555-010-0199")
            }
        }

        SectionCard {
            Text("Help", style = MaterialTheme.typography.titleMedium)
            Muted("Questions about your account or credit: support@notesapp.example")
            TextButton(onClick = { openUrl(context, "mailto:support@notesapp.example") }) {
                Text("Email support@notesapp.example")
            }
        }
        Spacer(Modifier.height(16.dp))
    }

    // Both callbacks just close the dialog; any unlock result reaches this screen through the
    // vault flows.
    if (showUnlock) {
        UnlockDialog(graph, { showUnlock = false }, { showUnlock = false })
    }

    if (showDelete) {
        // The code goes to the first address available: the principal's email, then signedInAs,
        // then lastEmail.
        DeleteAccountDialog(graph, who?.email ?: graph.prefs.signedInAs.ifEmpty { graph.prefs.lastEmail },
            onClose = { showDelete = false })
    }
}

/**
 * Walks the user through three stages. First it requests a code, then it confirms with the code
 * and the word DELETE. It can end on a closing notice when runDeleteAccount reports that deletion
 * is deferred.
 */
@Composable
private fun DeleteAccountDialog(graph: AppGraph, email: String, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val codeState = remember { mutableStateOf("") }
    var code by codeState
    val typedState = remember { mutableStateOf("") }
    var typed by typedState
    var sent by remember { mutableStateOf(false) }
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember { mutableStateOf("") }
    var error by errorState
    // Once runDeleteAccount sets deferred, the dialog shows only the notice and an OK that erases
    // local data.
    val deferredState = remember { mutableStateOf(false) }
    var deferred by deferredState

    // Used for both the first code and any resend. busy covers the request and is reset after both
    // outcomes. On success, code is emptied so a code from an earlier request cannot be submitted,
    // while the typed word is kept.
    fun sendCode() {
        busy = true
        error = ""
        scope.launch {
            // The when covers only Failed and Ok. A failure shows the server's message and leaves
            // sent unchanged.
            when (val out = graph.api.requestCode(email)) {
                is Api.Outcome.Failed -> error = out.message
                Api.Outcome.Ok -> {
                    sent = true
                    code = ""
                }
            }
            busy = false
        }
    }

    AlertDialog(
        onDismissRequest = { if (!busy && !deferred) onClose() },
        title = { Text(if (deferred) "Your account will be closed" else "Delete my account") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                if (deferred) {
                    Text("A meeting of yours is still being recorded or processed. It finishes first, then your account and all your data are deleted automatically. You will be signed out now.")
                } else {
                    Text("This deletes your account and all your meetings, recordings and notes for good. It cannot be undone. For accounting and legal purposes we email a statement of your bills and payments first.")
                    if (!sent) {
                        Text("To make sure it is you, we send a one-time code to $email.")
                    } else {
                        Text("Enter the code we emailed to $email and type DELETE to confirm.")
                        // Non-digits are stripped and the rest cut to six, so pasting "123 456 7"
                        // gives "123456".
                        AppField(code, { code = it.filter(Char::isDigit).take(6) },
                            "6 digit code", keyboardType = KeyboardType.NumberPassword)
                        // Upper-casing lets "delete" typed in lower case still match the required
                        // word.
                        AppField(typed, { typed = it.uppercase() }, "Type DELETE")
                    }
                    Msg(error)
                }
            }
        },
        confirmButton = {
            if (deferred) {
                // Local data is erased before the dialog closes, which matches the notice's
                // promise that the user is signed out now.
                TextButton(onClick = { graph.eraseLocalData(); onClose() }) { Text("OK") }
            } else if (!sent) {
                TextButton(enabled = !busy, onClick = { sendCode() }) {
                    Text(if (busy) "Sending…" else "Send me a code")
                }
            } else {
                // All three conditions must hold: no request is running, the code has exactly six
                // digits, and the word is exactly DELETE after upper-casing.
                TextButton(enabled = !busy && code.length == 6 && typed == "DELETE",
                    onClick = {
                        busy = true
                        error = ""
                        // Deleted erases local data and closes; Closing switches the dialog to the
                        // closing notice; a failure shows why, so the user can correct and retry.
                        scope.launch { runDeleteAccount(graph, codeState, typedState, onClose, deferredState, errorState, busyState) }
                    }) { Text(if (busy) "Deleting…" else "Delete my account for good") }
            }
        },
        dismissButton = {
            if (!deferred) {
                Row {
                    if (sent) {
                        // Resending empties the code field but keeps the typed word, so only the
                        // new code needs entering.
                        TextButton(enabled = !busy, onClick = { sendCode() }) {
                            Text("Send a new code")
                        }
                    }
                    // Cancel is disabled during a request, like the other buttons, so a running
                    // call cannot lose its dialog mid-way.
                    TextButton(enabled = !busy, onClick = onClose) { Text("Cancel") }
                }
            }
        },
    )
}
