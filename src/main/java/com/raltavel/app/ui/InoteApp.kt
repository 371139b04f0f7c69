/*
 * Shows either the sign-in flow or the app shell, choosing by the graph's signedIn flow. The
 * sign-in screen switches to sign-up through a saveable flag, and sign-up hands back a notice that
 * shows once the form returns. The code card runs in two steps, email and then code, and hands its
 * state holders to codeSignInCardSubmit in a coroutine, so the helper updates the card directly.
 * The header reads the signed-in name from prefs and the vault's unlocked flow.
 */
package com.raltavel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.raltavel.app.AppGraph
import kotlinx.coroutines.launch

/** The root: the sign-in screen while signed out, else the shell with its tabs. */
@Composable
fun InoteApp(graph: AppGraph) {
    // Collecting the flow as Compose state means any change to the sign-in flag recomposes the
    // root and swaps the whole screen below it.
    val signedIn by graph.signedIn.collectAsState()
    MaterialTheme(colorScheme = lightColorScheme(onBackground = Palette.Ink, onSurface = Palette.Ink)) {
        Surface(Modifier.fillMaxSize()) {
            if (signedIn) AppShell(graph) else SignInScreen(graph)
        }
    }
}

@Composable
private fun SignInScreen(graph: AppGraph) {
    // rememberSaveable keeps the sign-up choice and the notice when the activity is recreated, for
    // example on rotation.
    var signingUp by rememberSaveable { mutableStateOf(false) }
    var notice by rememberSaveable { mutableStateOf("") }
    if (signingUp) {
        // A null message from sign-up becomes an empty notice. The return stops the sign-in column
        // from also being drawn in this pass.
        SignUpScreen(graph) { msg -> notice = msg.orEmpty(); signingUp = false }
        return
    }
    Column(
        Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()
            .verticalScroll(rememberScrollState()).padding(horizontal = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(48.dp)); BrandMark(56.dp); Spacer(Modifier.height(16.dp))
        Text("Sign in", style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(24.dp))
        Msg(notice, error = false)
        CodeSignInCard(graph)
        // The notice is cleared before switching, so an old message is not shown again when
        // sign-up hands back a new one.
        TextButton({ notice = ""; signingUp = true }) { Text("New here? Create an account") }
    }
}

/** Email, then the emailed one-time code; both steps go through [codeSignInCardSubmit]. */
@Composable
private fun CodeSignInCard(graph: AppGraph) {
    val scope = rememberCoroutineScope()
    // These use plain remember, so unlike the screen's flags they start over if the activity is
    // recreated.
    val sent = remember { mutableStateOf(false) }
    val email = remember { mutableStateOf(graph.prefs.lastEmail) }
    val code = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    SectionCard {
        // Any edit to the email drops back to the first step, so a code sent to one address is
        // never submitted with another.
        AppField(email.value, { email.value = it; sent.value = false }, "Email", KeyboardType.Email)
        if (sent.value) {
            Muted("We emailed a code to ${email.value}.")
            // Keeps only digits and at most six of them: a pasted "12 34-567" becomes "123456".
            AppField(code.value, { code.value = it.filter(Char::isDigit).take(6) }, "6-digit code", KeyboardType.NumberPassword)
        }
        Msg(message.value)
        PrimaryButton(
            if (sent.value) "Sign in" else "Email me a code",
            enabled = email.value.isNotBlank() && (!sent.value || code.value.length == 6),
            busy = busy.value,
        ) {
            // busy is set and the message cleared before the coroutine starts, so the button shows
            // busy on this same tap.
            busy.value = true; message.value = ""
            scope.launch { codeSignInCardSubmit(graph, sent, email, code, busy, message) }
        }
    }
}

/** The top bar: the mark, who is signed in, and sign out. */
@Composable
fun Header(graph: AppGraph) {
    val unlocked by graph.vault.unlocked.collectAsState()
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        BrandMark(28.dp)
        Column(Modifier.weight(1f)) {
            Text("inote", style = MaterialTheme.typography.titleMedium)
            // The unlocked marker is added only while the vault's unlocked flow is true.
            Muted(graph.prefs.signedInAs + if (unlocked) "  ·  key unlocked" else "")
        }
        // The root goes back to the sign-in screen only once graph.signedIn turns false.
        TextButton({ graph.signOut() }) { Text("Sign out") }
    }
}
