/*
 * Shows a full-screen dialog that runs a spoken quiz about one reading and draws every part of its
 * view from the state published by VoiceQuiz. A press first checks the microphone permission,
 * asking for it if needed, and then begin() requests a session from the server. It registers an
 * end callback and only then starts the quiz with the session secret and the prepared
 * instructions. When the quiz ends, the callback reports usage to the server on its own scope and
 * stores the billed amount. The sessionId state is shared between begin() and that callback so
 * that each session is finished once.
 */
package com.raltavel.app.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import com.raltavel.app.AppGraph
import com.raltavel.app.data.MeetingFormat
import com.raltavel.app.quiz.QuizPrompt
import com.raltavel.app.quiz.VoiceQuiz
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Turns a server error code from quizSession into text for the user. "not_available" and
 * "provider_failed" share one message, and any code not listed gets the generic message.
 */
private fun quizMessage(error: String): String = when (error) {
    "offline" -> "Check the connection and try again."
    "not_available", "provider_failed" -> "The teacher is not available right now. Try again later."
    "too_many" -> "Please wait a little before starting again."
    "no_credit" -> "Your credit is used up. Add credit first."
    "members_only" -> "Test yourself is for members."
    else -> "The quiz could not be started. Try again."
}

/** Spoken quiz about one reading. */
@Composable
fun QuizScreen(graph: AppGraph, transcript: String, summary: String?, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The quiz object is remembered, so it lives for the whole time the dialog is composed and
    // keeps its ui flow across recompositions.
    val quiz = remember { VoiceQuiz(graph.api.http) }
    val ui by quiz.ui.collectAsState()
    // This is recomputed only when the transcript or summary change. The view treats null as a
    // reading too short to quiz on and shows no start button in that case.
    val prepared = remember(transcript, summary) { QuizPrompt.prepare(transcript, summary) }

    // starting blocks a second start while a session request is in flight. sessionId is non-null
    // only between a granted session and its end callback. billed is null while the price is
    // pending, -1 when the finish call returned null, and otherwise the amount.
    var starting by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    var sessionId by remember { mutableStateOf<String?>(null) }
    var billed by remember { mutableStateOf<Long?>(null) }

    // Keep the call alive if the person simply stops looking at the screen.
    val view = LocalView.current
    // Keyed on Unit, this runs once per entry into composition. Its onDispose stops the quiz, so
    // leaving the screen by any path ends the session.
    DisposableEffect(Unit) {
        view.keepScreenOn = true
        onDispose {
            view.keepScreenOn = false
            quiz.stop()
        }
    }

    // Returns at once when there is no prompt or a start is already running, so repeated taps
    // start only one session.
    fun begin() {
        if (prepared == null || starting) return
        starting = true
        message = ""
        scope.launch {
            val (session, error) = graph.dashApi.quizSession()
            // The flag is cleared before the result is checked, so the button becomes usable again
            // after a failed request too.
            starting = false
            if (session == null) {
                message = quizMessage(error)
                return@launch
            }
            // The id is stored before the quiz starts because the end callback reads it from here.
            sessionId = session.session
            // Clearing the price makes a new attempt show "Working out the price…" instead of the
            // previous attempt's amount.
            billed = null
            // The callback takes the id and clears it before doing anything else. If the end fires
            // twice for one session, the second call finds null and sends nothing.
            quiz.setOnEnd {
                val sid = sessionId ?: return@setOnEnd
                sessionId = null
                val usage = quiz.usageJson()
                // A fresh scope is used because the remembered composition scope is cancelled when
                // the dialog closes, and that would drop the finish request when the user closes
                // right after the end.
                CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
                    // A null reply becomes -1L, which keeps it apart from the pending null and
                    // shows the "credit history" text.
                    billed = graph.dashApi.quizFinish(sid, usage) ?: -1L
                }
            }
            // Starting last ensures the end callback is already set when the quiz can first end.
            quiz.start(session.secret, prepared.instructions)
        }
    }

    // The launcher has to be registered during composition, which is why it sits here and not
    // inside press(). A refusal leaves a message that points to the phone's settings.
    val asker = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) begin() else message = "The microphone is needed to talk with the teacher. Allow it in the phone's settings."
    }

    // The permission is checked on every press because it can be revoked between attempts.
    fun press() {
        val allowed = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        if (allowed) begin() else asker.launch(Manifest.permission.RECORD_AUDIO)
    }

    // A back press stops the quiz before closing. Taps outside are ignored, and turning off the
    // platform width lets the Surface fill the whole screen.
    Dialog(
        onDismissRequest = {
            quiz.stop()
            onClose()
        },
        properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false),
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 20.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("Test yourself", style = MaterialTheme.typography.headlineMedium)

                // The Idle phase gets the introduction, and every other phase gets the live
                // transcript view.
                if (ui.phase == VoiceQuiz.Phase.Idle) {
                    // Before the first question: say what the quiz does and why.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        if (prepared == null) {
                            Muted("This reading is too short to ask questions about (it needs about 100 words).")
                        } else {
                            Text(
                                "A teacher will ask you 10 questions about what you just read, " +
                                    "by voice. Answer out loud. You pass with 80% or more, and you " +
                                    "can try again.",
                                style = MaterialTheme.typography.bodyLarge,
                            )
                            // cut comes from QuizPrompt.prepare and means only the first part of
                            // the reading is used.
                            if (prepared.cut) {
                                Muted("The reading is long, so the questions come from its first part (about 6000 words).")
                            }
                            SectionCard {
                                Text("How it works", style = MaterialTheme.typography.titleMedium)
                                Spacer(Modifier.height(8.dp))
                                Text(
                                    "The teacher asks a question, listens to your answer, says " +
                                        "whether you got it right and why, and moves on, until " +
                                        "you have been through all 10.",
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                                Muted("Wrong answers do not lose points.")
                                Muted("The quiz is billed by the time it takes, like voice conversation.")
                            }
                        }
                        // This shows local errors from the session request or the permission
                        // refusal.
                        Msg(message)
                    }
                } else {
                    // Follow the transcript as new lines come in.
                    val scroll = rememberScrollState()
                    // Keyed on the line count and the phase, it scrolls to the bottom for each new
                    // line and for each phase change.
                    LaunchedEffect(ui.lines.size, ui.phase) { scroll.animateScrollTo(scroll.maxValue) }

                    // The else branch covers Failed and any other phase that is not listed.
                    val status = when (ui.phase) {
                        VoiceQuiz.Phase.Connecting -> "Connecting…"
                        VoiceQuiz.Phase.Teacher -> "The teacher is speaking…"
                        VoiceQuiz.Phase.Listening -> "Your turn: answer out loud"
                        VoiceQuiz.Phase.Finished -> if (ui.passed) "You passed!" else "The quiz has ended"
                        else -> "Something went wrong"
                    }
                    Text(status, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleMedium)
                    Muted("Attempt ${ui.attempt}  ·  ${ui.answered} of 10 questions answered")

                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .verticalScroll(scroll),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        for (line in ui.lines) {
                            val prefix = if (line.teacher) "Teacher: " else "You: "
                            Text(
                                prefix + line.text,
                                color = if (line.teacher) MaterialTheme.colorScheme.onSurface
                                else MaterialTheme.colorScheme.primary,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                        // One row is shown per entry in attempts, with its percent and pass state.
                        if (ui.attempts.isNotEmpty()) {
                            SectionCard {
                                Text("Results", style = MaterialTheme.typography.titleMedium)
                                for (attempt in ui.attempts) {
                                    Text(
                                        "Attempt ${attempt.number}: ${attempt.percent}%  ·  " +
                                            if (attempt.passed) "passed" else "not passed",
                                        style = MaterialTheme.typography.bodyMedium,
                                    )
                                }
                            }
                        }
                        Msg(ui.error)
                        Msg(message)
                        // The price line appears only once the quiz has ended. For example, billed
                        // null shows "Working out…", -1 shows the credit-history text, and any
                        // value of zero or more is formatted by MeetingFormat.usd.
                        if (ui.phase == VoiceQuiz.Phase.Finished || ui.phase == VoiceQuiz.Phase.Failed) {
                            val amount = billed
                            Muted(
                                when {
                                    amount == null -> "Working out the price…"
                                    amount < 0 -> "The price will appear in your credit history."
                                    else -> "This quiz was billed ${MeetingFormat.usd(amount)} to your credit (see your credit history)."
                                },
                            )
                        }
                    }
                }

                // While running, Stop is offered and the last button reads "Close" instead of
                // "Done".
                val running = ui.phase == VoiceQuiz.Phase.Connecting ||
                    ui.phase == VoiceQuiz.Phase.Teacher ||
                    ui.phase == VoiceQuiz.Phase.Listening

                // Shown only before a quiz and only when there is a prompt to ask from.
                if (ui.phase == VoiceQuiz.Phase.Idle && prepared != null) {
                    PrimaryButton(
                        text = if (starting) "Starting…" else "Start the quiz",
                        busy = starting,
                        onClick = ::press,
                    )
                }
                if (running) {
                    SecondaryButton(text = "Stop", onClick = quiz::stop)
                }
                // Retrying goes through press(), so the permission is checked again and a new
                // session is requested.
                if (ui.phase == VoiceQuiz.Phase.Failed) {
                    PrimaryButton(text = "Try again", onClick = {
                        message = ""
                        press()
                    })
                }
                // This button always stops the quiz before closing, as the dismiss handler does.
                SecondaryButton(
                    text = if (running) "Close" else "Done",
                    onClick = {
                        quiz.stop()
                        onClose()
                    },
                )
            }
        }
    }
}
