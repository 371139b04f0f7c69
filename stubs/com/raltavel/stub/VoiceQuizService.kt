/*
 * Stand-in for the realtime voice-model service the spoken quiz talks to, which cannot be had and
 * which no served package provides. It speaks the same events as the app's VoiceQuiz expects, and
 * plays a plain teacher: ten questions taken from the transcript in the session's instructions.
 * It cannot understand speech, so each answer is judged from its audio (how long the child spoke)
 * and handed back as a record_answer call; after the tenth it calls finish_quiz. Usage is counted
 * from the audio it received and sent.
 */
package com.raltavel.stub

import java.util.Base64
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

class VoiceQuizService(private val log: (String) -> Unit) : WebSocketListener() {
    private var questions = listOf<String>()
    private var asked = 0
    private var listening = false
    private var speechMs = 0
    private var silenceMs = 0
    private var carry = 0
    private var heardSamples = 0L
    private var spokenSamples = 0L
    /** What the next response.create is for. */
    private var next = "greet"
    private var calls = 0
    private var finished = false

    @Synchronized
    override fun onMessage(webSocket: WebSocket, text: String) {
        val e = JSONObject(text)
        // Only the instructions are read from session.update; the voice, tools and turn-detection
        // settings, which a realtime voice service would apply, are ignored.
        when (e.optString("type")) {
            "session.update" -> questions = questionsOf(e.getJSONObject("session").optString("instructions"))
            "input_audio_buffer.append" -> hear(webSocket, Base64.getDecoder().decode(e.optString("audio")))
            "conversation.item.create" -> {
                val output = e.getJSONObject("item").optString("output")
                next = when {
                    output.contains("PASSED.") || output.startsWith("Quiz ended") -> "goodbye:$output"
                    output.contains("NOT PASSED") -> "quit"
                    asked >= TOTAL -> "finish"
                    else -> "ask"
                }
            }
            "response.create" -> respond(webSocket)
        }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }

    private fun respond(webSocket: WebSocket) {
        when {
            next == "greet" -> { say(webSocket, "Great job! I will ask you $TOTAL questions about what you just read."); ask(webSocket) }
            next == "ask" -> { say(webSocket, "Thank you."); ask(webSocket) }
            next == "finish" -> call(webSocket, "finish_quiz", JSONObject())
            next == "quit" -> call(webSocket, "quit_quiz", JSONObject())
            next.startsWith("goodbye:") -> { finished = true; say(webSocket, next.removePrefix("goodbye:").substringBefore('.') + ". Goodbye!"); done(webSocket) }
        }
    }

    private fun ask(webSocket: WebSocket) {
        asked++
        say(webSocket, "Question $asked: what does the reading say about this? ${questions[(asked - 1) % questions.size]}")
        done(webSocket)
        listening = true; speechMs = 0; silenceMs = 0
    }

    /** The teacher's words as text and as audio: a tone as long as the sentence would take to say. */
    private fun say(webSocket: WebSocket, text: String) {
        val samples = ShortArray(text.length * 1_200) { (3000 * sin(2 * PI * 220 * it / RATE)).toInt().toShort() }
        val bytes = ByteArray(samples.size * 2)
        samples.forEachIndexed { i, s -> bytes[2 * i] = s.toByte(); bytes[2 * i + 1] = (s.toInt() shr 8).toByte() }
        spokenSamples += samples.size
        // All of a reply's audio goes out in one response.audio.delta, and response.audio.done is
        // never sent, whereas a streaming service sends many deltas and then that event.
        webSocket.send(JSONObject().put("type", "response.audio.delta").put("delta", Base64.getEncoder().encodeToString(bytes)).toString())
        webSocket.send(JSONObject().put("type", "response.audio_transcript.done").put("transcript", text).toString())
    }

    private fun done(webSocket: WebSocket, output: JSONArray = JSONArray()) {
        // Usage is whole seconds of audio times ten, with no total_tokens field: 36,000 samples at
        // 24 kHz are 1.5 s, counted as 1 s, so 10 tokens.
        val usage = JSONObject().put("input_tokens", heardSamples / RATE * TOKENS_PER_SECOND)
            .put("output_tokens", spokenSamples / RATE * TOKENS_PER_SECOND)
        heardSamples = 0; spokenSamples = 0
        webSocket.send(JSONObject().put("type", "response.done").put("response", JSONObject().put("output", output).put("usage", usage)).toString())
    }

    private fun call(webSocket: WebSocket, name: String, args: JSONObject) {
        val id = "call_${++calls}"
        webSocket.send(JSONObject().put("type", "response.function_call_arguments.done").put("call_id", id)
            .put("name", name).put("arguments", args.toString()).toString())
        done(webSocket, JSONArray().put(JSONObject().put("type", "function_call").put("name", name).put("call_id", id)))
    }

    /** 100 ms chunks of the child's audio; an answer ends after 600 ms of silence. */
    private fun hear(webSocket: WebSocket, pcm: ByteArray) {
        heardSamples += pcm.size / 2
        if (!listening || finished) return
        var i = 0
        while (i + 1 < pcm.size) {
            val s = ((pcm[i + 1].toInt() shl 8) or (pcm[i].toInt() and 0xFF)).toShort().toDouble()
            carry++
            sum += s * s
            if (carry == CHUNK) {
                chunk(webSocket, sqrt(sum / CHUNK))
                carry = 0; sum = 0.0
            }
            i += 2
        }
    }

    private var sum = 0.0

    private fun chunk(webSocket: WebSocket, rms: Double) {
        if (rms > SPEECH_RMS) {
            // Only speech_started is sent; the speech_stopped and committed events that a
            // service's own turn detection emits are left out.
            if (speechMs == 0) webSocket.send(JSONObject().put("type", "input_audio_buffer.speech_started").toString())
            speechMs += 100; silenceMs = 0
        } else if (speechMs > 0 && (silenceMs + 100).also { silenceMs = it } >= 600) {
            listening = false
            val seconds = speechMs / 1000.0
            val verdict = when { seconds >= 1.0 -> "correct"; seconds >= 0.4 -> "partly"; else -> "wrong" }
            webSocket.send(JSONObject().put("type", "conversation.item.input_audio_transcription.completed")
                .put("transcript", "(an answer of %.1f seconds)".format(seconds)).toString())
            log("quiz answer $asked: %.1f s, $verdict".format(seconds))
            call(webSocket, "record_answer", JSONObject().put("question_no", asked)
                .put("question", questions[(asked - 1) % questions.size]).put("verdict", verdict))
        }
    }

    private fun questionsOf(instructions: String): List<String> {
        val transcript = instructions.substringAfter("TRANSCRIPT:\n", "").substringBefore("\nSUMMARY:").trim()
        val sentences = transcript.split(Regex("(?<=[.!?])\\s+")).map { it.trim() }.filter { it.split(' ').size >= 3 }
        return sentences.ifEmpty { listOf(transcript.take(80)) }.let { s -> List(TOTAL) { s[it * s.size / TOTAL] } }
    }

    private companion object {
        const val TOTAL = 10
        const val RATE = 24_000
        const val CHUNK = 2_400
        const val SPEECH_RMS = 500.0
        const val TOKENS_PER_SECOND = 10L
    }
}
