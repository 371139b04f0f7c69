package com.raltavel.app.quiz

import android.annotation.SuppressLint
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.util.Base64
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * A spoken quiz: a realtime voice session with the speech-model service over a WebSocket, opened
 * with the quiz session's secret. The microphone streams to the model, the teacher's audio is
 * played, and the model's tool calls are answered by [QuizState], which does all the maths.
 */
class VoiceQuiz(private val http: OkHttpClient) {
    enum class Phase { Idle, Connecting, Teacher, Listening, Finished, Failed }

    class Line(val teacher: Boolean, val text: String)

    data class Ui(
        val phase: Phase = Phase.Idle,
        val lines: List<Line> = emptyList(),
        val attempt: Int = 1,
        val answered: Int = 0,
        val attempts: List<QuizState.Attempt> = emptyList(),
        val passed: Boolean = false,
        val error: String = "",
    )

    private val _ui = MutableStateFlow(Ui())
    val ui: StateFlow<Ui> = _ui.asStateFlow()

    private var quiz = QuizState()
    private var onEnd: () -> Unit = {}
    @Volatile private var socket: WebSocket? = null
    @Volatile private var running = false
    @Volatile private var endAfterReply = false
    private var mic: Thread? = null
    private var speaker: AudioTrack? = null
    private var sentSamples = 0L
    private var playedSamples = 0L
    private var inputTokens = 0L
    private var outputTokens = 0L

    /** Called once when a started quiz ends, however it ends. */
    fun setOnEnd(cb: () -> Unit) { onEnd = cb }

    fun start(secret: String, instructions: String) {
        stop()
        quiz = QuizState()
        sentSamples = 0; playedSamples = 0; inputTokens = 0; outputTokens = 0
        endAfterReply = false
        _ui.value = Ui(phase = Phase.Connecting)
        running = true
        val request = Request.Builder().url(URL).header("Authorization", "Bearer $secret")
            .header("OpenAI-Beta", "realtime=v1").build()
        socket = http.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                webSocket.send(event("session.update").put("session", session(instructions)).toString())
                webSocket.send(event("response.create").toString())
                openAudio(webSocket)
            }

            override fun onMessage(webSocket: WebSocket, text: String) = heard(webSocket, JSONObject(text))

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                if (running) end(Phase.Failed, "The connection to the teacher was lost. Try again.")
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                if (running) end(if (quiz.done) Phase.Finished else Phase.Failed, if (quiz.done) "" else "The teacher ended the call.")
            }
        })
    }

    fun stop() {
        if (running) end(Phase.Finished, "")
    }

    /** What the session used, for billing: audio seconds each way and the service's tokens. */
    fun usageJson(): JSONObject = JSONObject()
        .put("input_audio_seconds", sentSamples / RATE.toDouble())
        .put("output_audio_seconds", playedSamples / RATE.toDouble())
        .put("input_tokens", inputTokens)
        .put("output_tokens", outputTokens)

    @Synchronized
    private fun end(phase: Phase, error: String) {
        if (!running) return
        running = false
        socket?.close(1000, null)
        socket = null
        mic?.interrupt()
        if (mic !== Thread.currentThread()) runCatching { mic?.join(1000) }
        mic = null
        speaker?.let { runCatching { it.stop() }; it.release() }
        speaker = null
        _ui.update { it.copy(phase = phase, error = error, passed = quiz.passed) }
        onEnd()
    }

    private fun event(type: String) = JSONObject().put("type", type)

    private fun session(instructions: String) = JSONObject()
        .put("instructions", instructions)
        .put("modalities", JSONArray(listOf("audio", "text")))
        .put("voice", "alloy")
        .put("input_audio_format", "pcm16")
        .put("output_audio_format", "pcm16")
        .put("input_audio_transcription", JSONObject().put("model", "whisper-1"))
        .put("turn_detection", JSONObject().put("type", "server_vad"))
        .put("tool_choice", "auto")
        .put("tools", JSONArray(TOOLS.map { (name, params) -> tool(name, params) }))

    private fun tool(name: String, params: List<Pair<String, String>>) = JSONObject()
        .put("type", "function").put("name", name)
        .put("parameters", JSONObject().put("type", "object")
            .put("properties", JSONObject().apply { params.forEach { (p, t) -> put(p, JSONObject().put("type", t)) } })
            .put("required", JSONArray(params.map { it.first })))

    @SuppressLint("MissingPermission") // the screen asks for the microphone before starting
    private fun openAudio(webSocket: WebSocket) {
        val outSize = AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        speaker = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(RATE).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setBufferSizeInBytes(maxOf(outSize, RATE * 2)).setTransferMode(AudioTrack.MODE_STREAM).build()
            .also { it.play() }
        mic = Thread({
            val inSize = maxOf(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), RATE * 2)
            val record = AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, inSize)
            if (record.state != AudioRecord.STATE_INITIALIZED) {
                record.release()
                end(Phase.Failed, "The microphone could not be opened.")
                return@Thread
            }
            val buf = ShortArray(RATE / 10)
            try {
                record.startRecording()
                while (running && !Thread.currentThread().isInterrupted) {
                    val n = record.read(buf, 0, buf.size)
                    if (n <= 0) continue
                    val bytes = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN)
                    bytes.asShortBuffer().put(buf, 0, n)
                    webSocket.send(event("input_audio_buffer.append")
                        .put("audio", Base64.encodeToString(bytes.array(), Base64.NO_WRAP)).toString())
                    sentSamples += n
                }
            } finally {
                runCatching { record.stop() }
                record.release()
            }
        }, "inote-quiz-mic").also { it.start() }
    }

    private fun heard(webSocket: WebSocket, e: JSONObject) {
        if (!running) return
        when (e.optString("type")) {
            "response.audio.delta" -> {
                val pcm = Base64.decode(e.optString("delta"), Base64.DEFAULT)
                speaker?.write(pcm, 0, pcm.size)
                playedSamples += pcm.size / 2
                _ui.update { it.copy(phase = Phase.Teacher) }
            }
            "response.audio_transcript.done" -> line(true, e.optString("transcript"))
            "conversation.item.input_audio_transcription.completed" -> line(false, e.optString("transcript"))
            "input_audio_buffer.speech_started" -> _ui.update { it.copy(phase = Phase.Listening) }
            "response.function_call_arguments.done" -> {
                val output = answer(e.optString("name"), JSONObject(e.optString("arguments").ifEmpty { "{}" }))
                webSocket.send(event("conversation.item.create").put("item", JSONObject()
                    .put("type", "function_call_output").put("call_id", e.optString("call_id")).put("output", output)).toString())
                webSocket.send(event("response.create").toString())
            }
            "response.done" -> {
                val usage = e.optJSONObject("response")?.optJSONObject("usage")
                inputTokens += usage?.optLong("input_tokens") ?: 0L
                outputTokens += usage?.optLong("output_tokens") ?: 0L
                val calledTool = e.optJSONObject("response")?.optJSONArray("output")?.let { out ->
                    (0 until out.length()).any { out.optJSONObject(it)?.optString("type") == "function_call" }
                } == true
                if (endAfterReply && !calledTool) end(Phase.Finished, "")
                else _ui.update { it.copy(phase = Phase.Listening) }
            }
            "error" -> end(Phase.Failed, e.optJSONObject("error")?.optString("message").orEmpty()
                .ifEmpty { "The teacher could not go on. Try again." })
        }
    }

    private fun line(teacher: Boolean, text: String) {
        if (text.isNotBlank()) _ui.update { it.copy(lines = it.lines + Line(teacher, text.trim())) }
    }

    /** Answers one tool call through [QuizState]; the reply goes back to the model as it is. */
    private fun answer(name: String, args: JSONObject): String {
        val out = when (name) {
            "record_answer" -> quiz.recordAnswer(args.optInt("question_no"), args.optString("verdict"), args.optString("question"))
            "finish_quiz" -> quiz.finishQuiz()
            "restart_quiz" -> quiz.restartQuiz()
            "quit_quiz" -> quiz.quitQuiz()
            else -> "Unknown tool $name."
        }
        // A passed or quit quiz ends once the teacher has said goodbye.
        if (quiz.done) endAfterReply = true
        _ui.update { it.copy(attempt = quiz.attempt, answered = quiz.answered, attempts = quiz.history, passed = quiz.passed) }
        return out
    }

    private companion object {
        const val RATE = 24_000
        /** The voice service; the system property inote.voice points it at another one. */
        val URL: String get() = System.getProperty("inote.voice", "wss://api.openai.com/v1/realtime?model=gpt-4o-realtime-preview")
        val TOOLS = listOf(
            "record_answer" to listOf("question_no" to "integer", "question" to "string", "verdict" to "string"),
            "finish_quiz" to emptyList(),
            "restart_quiz" to emptyList(),
            "quit_quiz" to emptyList(),
        )
    }
}
