package com.raltavel.app.ui

import androidx.compose.runtime.MutableState
import com.raltavel.app.AppGraph
import com.raltavel.app.data.Api

/**
 * Helper for the e-mail + one-time-code sign-in card ([CodeSignInCard]).
 * The first tap requests a code; every later tap verifies it with the entered
 * code, then signs in and restores the vault for the normalized e-mail.
 */
internal suspend fun codeSignInCardSubmit(
    graph: AppGraph,
    sent: MutableState<Boolean>,
    email: MutableState<String>,
    code: MutableState<String>,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
) {
    // The sent flag picks the step. Until a request succeeds, each tap asks for a new code.
    val outcome = if (!sent.value) graph.api.requestCode(email.value) else graph.api.verifyCode(email.value, code.value)
    busy.value = false
    when (outcome) {
        Api.Outcome.Ok ->
            if (!sent.value) {
                // On failure the card stays in request mode.
                sent.value = true
            } else {
                graph.signedIn.value = true
                // The vault key is the e-mail trimmed and lowercased, while both API calls get the
                // raw text.
                graph.vault.restore(email.value.trim().lowercase())
            }
        is Api.Outcome.Failed -> message.value = outcome.message
    }
}
