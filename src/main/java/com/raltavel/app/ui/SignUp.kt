/*
 * Runs account creation as a three-stage form whose stage, fields and ticket live in saveable
 * Compose state. The email stage asks the server to send a code; the code stage trades that code
 * for a ticket; the details stage builds a key pair on the device and registers its public half
 * with the ticket. Each button sets busy, launches a coroutine on the screen's scope and clears
 * busy when the call returns, so it cannot fire twice while a request is pending. Back from the
 * later stages returns to the email stage. Back from the email stage leaves with onDone(null), and
 * success leaves with a sign-in message.
 */
package com.raltavel.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.raltavel.app.AppGraph
import com.raltavel.app.R
import com.raltavel.app.data.Api
import com.raltavel.app.data.KeyMaker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val MAIL = Regex("[A-Za-z0-9._%+'-]{1,64}@[A-Za-z0-9.-]{1,190}\\.[A-Za-z]{2,24}")

/** Sign-up in three steps: email, the emailed code, then details and key creation. */
@Composable
fun SignUpScreen(graph: AppGraph, onDone: (String?) -> Unit) {
    // Coroutines launched here are cancelled when the screen leaves composition, so a late reply
    // does not update busy or message.
    val scope = rememberCoroutineScope()
    // rememberSaveable keeps the stage across activity recreation, so a user in the code or
    // details stage stays there.
    var step by rememberSaveable { mutableStateOf(Step.Email) }
    var email by rememberSaveable { mutableStateOf(graph.prefs.lastEmail) }
    var first by rememberSaveable { mutableStateOf("") }
    var last by rememberSaveable { mutableStateOf("") }
    var phone by rememberSaveable { mutableStateOf("") }
    // Held with remember, not rememberSaveable, so the key password is not written to saved
    // instance state and is lost on recreation.
    var password by remember { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    // Set only by a successful code check and sent with signup. It is kept when going back, and it
    // is cleared on success or when it expires.
    var ticket by rememberSaveable { mutableStateOf("") }
    // Like password, busy and message reset on recreation.
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }

    // Scrolling keeps the tall details form reachable on short screens.
    Column(
        Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()
            .verticalScroll(rememberScrollState()).padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(48.dp)); BrandMark(56.dp); Spacer(Modifier.height(16.dp))
        Text("Create your account", style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(24.dp))

        SectionCard {
            when (step) {
                Step.Email -> {
                    // A BackHandler is registered only while its branch is composed, so each stage
                    // installs its own back behaviour.
                    BackHandler { onDone(null) }
                    Text("Your email address", style = MaterialTheme.typography.titleLarge)
                    Text(
                        "We send a 6-digit code to confirm that the address is yours.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Trimming on every keystroke means the regex never sees leading or trailing
                    // spaces.
                    OutlinedTextField(
                        value = email, onValueChange = { email = it.trim() },
                        label = { Text(stringResource(R.string.field_email)) },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        modifier = Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium,
                    )
                    FormError(message)
                    PrimaryButton(
                        "Send code",
                        enabled = !busy && email.matches(MAIL),
                    ) {
                        // Clearing the old error first means a stale message never shows beside a
                        // new request.
                        busy = true; message = ""
                        scope.launch {
                            // The server always gets the lowercased address, while the field keeps
                            // what the user typed.
                            val o = graph.api.signupCode(email.lowercase())
                            // busy is cleared before branching, so both outcomes re-enable the
                            // button.
                            busy = false
                            when (o) {
                                is Api.Outcome.Failed -> message = o.message
                                // Clearing code keeps a code from an earlier attempt from enabling
                                // Confirm straight away.
                                Api.Outcome.Ok -> { code = ""; step = Step.Code }
                            }
                        }
                    }
                    TextButton({ onDone(null) }) { Text(stringResource(R.string.btn_back_signin)) }
                }

                Step.Details -> {
                    // Back goes to the email stage, not the code stage, and ticket is left
                    // unchanged.
                    BackHandler { step = Step.Email; message = "" }
                    Text("About you", style = MaterialTheme.typography.titleLarge)
                    Text(
                        "Your email ${email.lowercase()} is confirmed. Your phone now creates your encryption key; only the public half is sent to us.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // take(60) also truncates pasted text, so the name is capped at 60 characters.
                    OutlinedTextField(
                        value = first, onValueChange = { first = it.take(60) },
                        label = { Text(stringResource(R.string.field_first)) },
                        singleLine = true, modifier = Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium,
                    )
                    OutlinedTextField(
                        value = last, onValueChange = { last = it.take(60) },
                        label = { Text(stringResource(R.string.field_last)) },
                        singleLine = true, modifier = Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium,
                    )
                    // Only digits and + ( ) - . and spaces survive, capped at 24 characters. For
                    // example "+1 (555) abc-0100" becomes "+1 (555) -0100".
                    OutlinedTextField(
                        value = phone, onValueChange = { phone = it.filter { c -> c.isDigit() || c in "+ ()-." }.take(24) },
                        label = { Text(stringResource(R.string.field_phone)) },
                        placeholder = { Text(stringResource(R.string.placeholder_phone)) },
                        supportingText = { Text(stringResource(R.string.signup_phone_supporting)) },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                        modifier = Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium,
                    )
                    // The password is neither trimmed nor filtered, so spaces count toward the
                    // isNotEmpty check below.
                    OutlinedTextField(
                        value = password, onValueChange = { password = it },
                        label = { Text(stringResource(R.string.field_password)) },
                        supportingText = { Text(stringResource(R.string.signup_password_supporting)) },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        modifier = Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium,
                    )
                    FormError(message)
                    // Phone is optional. If it is given, it needs at least 6 digits: "+1 (55)" has
                    // 3, so the button stays disabled. The key password is needed.
                    PrimaryButton(
                        if (busy) "Creating your encryption key\u2026" else "Create account",
                        enabled = !busy && first.isNotBlank() && last.isNotBlank() && password.isNotEmpty()
                            && (phone.isBlank() || phone.count { it.isDigit() } >= 6),
                    ) {
                        // message is reset here so a previous collision or failure notice
                        // disappears while the key is built.
                        busy = true; message = ""
                        scope.launch {
                            // e is computed once, so the key and the signup request use the same
                            // lowercased address.
                            val e = email.lowercase()
                            // Trimmed parts joined by one space: " Ann " and "Lee" give "Ann Lee".
                            val name = "${first.trim()} ${last.trim()}"
                            // 1. Create the key pair on this phone, off the main thread.
                            val keys = try {
                                // Key generation runs on the Default dispatcher to keep the UI
                                // thread free. Any exception is turned into null.
                                withContext(Dispatchers.Default) {
                                    KeyMaker.makeKeys(name, e, password)
                                }
                            } catch (ex: Exception) { null }
                            // return@launch ends only this coroutine, so no signup request is sent
                            // without keys.
                            if (keys == null) {
                                busy = false; message = "This phone could not create the encryption key. Try again."; return@launch
                            }

                            // 2. Register the public half.
                            val r = graph.api.signup(
                                first = first.trim().replace(Regex("\\s+"), " "),
                                last = last.trim().replace(Regex("\\s+"), " "),
                                email = e, phone = phone.trim(),
                                publicKey = keys.publicKey, ticket = ticket,
                            )
                            // Cleared before the result is examined, so every branch below leaves
                            // the button usable again.
                            busy = false
                            // Created may still report a collision. TicketExpired drops the ticket
                            // and sends the user back to request a new code. Failed shows the
                            // server's text and stays on this stage.
                            when (r) {
                                is Api.SignUpResult.Created -> {
                                    // A non-empty exists names the clashing field: "phone" selects
                                    // the phone wording, and any other value selects the email
                                    // wording. Nothing is stored in that case.
                                    val collided = r.exists
                                    if (collided.isNotEmpty()) {
                                    message = "An account already exists with this ${if (collided == "phone") "phone number" else "email address"}. Sign in, or use Forgot password at dashboard.app.example."
                                    } else {
                                    // Nothing is written to prefs or the vault unless the account
                                    // was created without a collision.
                                    graph.prefs.lastEmail = e
                                    // The private key is handed to the vault keyed by the
                                    // lowercased address. Only the public key goes to prefs and
                                    // the server.
                                    graph.vault.keep(e, keys.privateKey)
                                    graph.prefs.savePublicKey(e, keys.publicKey)
                                    // Clearing every field, including the password and ticket,
                                    // means nothing from this sign-up is left in state if the
                                    // screen is shown again.
                                    password = ""; first = ""; last = ""; phone = ""; code = ""; ticket = ""
                                    onDone("Your account is activated. Your private key is kept safely on this phone; save a copy in My Account after you sign in. Enter your email to sign in.")
                                    }
                                }
                                is Api.SignUpResult.TicketExpired -> { ticket=""; step = Step.Email; message = "Your email check expired. Please confirm your email again." }
                                is Api.SignUpResult.Failed -> message = r.message
                            }
                        }
                    }
                    // Does the same as this stage's BackHandler.
                    TextButton({ step = Step.Email; message = "" }) { Text(stringResource(R.string.btn_back_email)) }
                }

                Step.Code -> {
                    BackHandler { step = Step.Email; message = "" }
                    Text("Check your email", style = MaterialTheme.typography.titleLarge)
                    Text(
                        "We sent a 6-digit code to ${email.lowercase()}. It works for 10 minutes.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Non-digits are dropped and input is capped at six. For example "12 34-567"
                    // becomes "123456".
                    OutlinedTextField(
                        value = code, onValueChange = { code = it.filter(Char::isDigit).take(6) },
                        label = { Text(stringResource(R.string.field_code)) },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        modifier = Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium,
                    )
                    FormError(message)
                    // Enabled only at exactly six digits, which the filter above makes the
                    // maximum.
                    PrimaryButton(
                        "Confirm",
                        enabled = !busy && code.length == 6,
                    ) {
                        busy = true; message = ""
                        scope.launch {
                            // A non-null t is the ticket and moves the flow to the details stage;
                            // otherwise err is shown and the stage stays.
                            val (t, err) = graph.api.signupVerify(email.lowercase(), code)
                            busy = false
                            if (t != null) { ticket = t; step = Step.Details } else message = err
                        }
                    }
                    TextButton({ step = Step.Email; message = "" }) { Text(stringResource(R.string.btn_back_email)) }
                }
            }
        }
        Spacer(Modifier.height(32.dp))
    }
}

private fun safeName(email: String): String = email.replace(Regex("[^A-Za-z0-9._@+-]"), "_")

@Composable
private fun FormError(message: String) {
    // An empty message renders nothing, so no space is reserved below the fields.
    if (message.isNotEmpty())
        Text(message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.fillMaxWidth())
}
